package com.branenex.offersrings.impression;

/**
 * One impression as the Delivery API receives it.
 */
public class ImpressionRecord {

    private final String lineId;

    private final String placement;

    private final String timestamp;

    public ImpressionRecord(String lineId, String placement, String timestamp) {
        this.lineId = lineId;
        this.placement = placement;
        this.timestamp = timestamp;
    }
}
