package com.branenex.offersrings.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One offer as the Delivery API sends it.
 */
public class OffersRingAd {

    private String id;

    private String title;

    private String description;

    @SerializedName("image_url")
    private String imageUrl;

    /**
     * APPS or GAMES for apps and games; other categories are possible.
     */
    private String category;

    @SerializedName("package")
    private String javaPackage;

    /**
     * The page that opens the offer.
     */
    private String link;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getJavaPackage() {
        return javaPackage;
    }

    public String getLink() {
        return link;
    }
}
