/*
 * An immutable native ads request, made through the nested Builder. The builder's setters return
 * the builder so calls can be chained, and build copies the category and limit into final fields,
 * so changing the builder afterwards leaves a built request as it was.
 */
package com.branenex.offersrings.entity;

/**
 * Parameters of a native ads request: the category (null for all) and the number of ads.
 */
public class OffersRingAdRequest {

    private final String category;

    private final int limit;

    private OffersRingAdRequest(Builder builder) {
        this.category = builder.category;
        this.limit = builder.limit;
    }

    public String getCategory() {
        return category;
    }

    public int getLimit() {
        return limit;
    }

    public static class Builder {

        private String category;

        /**
         * Default of 10 ads when setLimit is not called; no range check is made here.
         */
        private int limit = 10;

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public OffersRingAdRequest build() {
            return new OffersRingAdRequest(this);
        }
    }
}
