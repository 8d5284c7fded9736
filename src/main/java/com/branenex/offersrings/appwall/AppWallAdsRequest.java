/*
 * Holds an AppWall's settings as plain fields with getters and setters and no checks: which offers
 * to fetch and how many, list or tile layout, colour strings and list item spacing. The caller
 * fills one instance through the setters and hands it to the wall code. AppWallController keeps
 * that same object and reads the layout type from it each time the wall is shown, so a later
 * setter call changes the next showing.
 */
package com.branenex.offersrings.appwall;

import com.branenex.offersrings.main.OffersRingSdk;

/**
 * Parameters of an AppWall: what to fetch and how the wall looks.
 */
public class AppWallAdsRequest {

    /**
     * Offers category; null asks for every category.
     */
    private String category;

    /**
     * Used when setNumberOfAds is never called; no range check is made, so zero or a negative
     * count is stored as given.
     */
    private int numberOfAds = 20;

    /**
     * OffersRingSdk.APP_WALL_TYPE_LIST or APP_WALL_TYPE_TILE.
     */
    private int appWallType = OffersRingSdk.APP_WALL_TYPE_LIST;

    /**
     * Colours are strings that Color.parseColor reads, such as "#FF8800"; null keeps the layout's own.
     */
    private String mainColor;

    /**
     * Same string format as mainColor; the tile test expects it as the install button's text
     * colour, while mainColor becomes that button's background.
     */
    private String mainTextColor;

    /**
     * Text colour of each ad item, null keeps the layout's own.
     */
    private String adTextColor;

    /**
     * Background of each ad item; the tile test reads it back as the item's ColorDrawable colour.
     */
    private String adBackgroundColor;

    /**
     * Install button colours come in pairs, one for the normal state and a Pressed twin for the
     * pressed state.
     */
    private String buttonBackgroundColor;

    private String buttonBackgroundColorPressed;

    private String buttonTextColor;

    private String buttonTextColorPressed;

    /**
     * -1 leaves the list items without a bottom margin.
     */
    private int adDividerWidth = -1;

    /**
     * Bottom margin of a list item in pixels, used when adDividerWidth is not -1.
     */
    private int marginWidth = 0;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getNumberOfAds() {
        return numberOfAds;
    }

    public void setNumberOfAds(int numberOfAds) {
        this.numberOfAds = numberOfAds;
    }

    public int getAppWallType() {
        return appWallType;
    }

    /**
     * Any int is accepted; AppWallController.canShow builds a two-column grid only for
     * APP_WALL_TYPE_TILE and a plain list for every other value.
     */
    public void setAppWallType(int appWallType) {
        this.appWallType = appWallType;
    }

    public String getMainColor() {
        return mainColor;
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    public String getMainTextColor() {
        return mainTextColor;
    }

    public void setMainTextColor(String mainTextColor) {
        this.mainTextColor = mainTextColor;
    }

    public String getAdTextColor() {
        return adTextColor;
    }

    public void setAdTextColor(String adTextColor) {
        this.adTextColor = adTextColor;
    }

    public String getAdBackgroundColor() {
        return adBackgroundColor;
    }

    public void setAdBackgroundColor(String adBackgroundColor) {
        this.adBackgroundColor = adBackgroundColor;
    }

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public void setButtonBackgroundColor(String buttonBackgroundColor) {
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    public String getButtonBackgroundColorPressed() {
        return buttonBackgroundColorPressed;
    }

    public void setButtonBackgroundColorPressed(String buttonBackgroundColorPressed) {
        this.buttonBackgroundColorPressed = buttonBackgroundColorPressed;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public String getButtonTextColorPressed() {
        return buttonTextColorPressed;
    }

    public void setButtonTextColorPressed(String buttonTextColorPressed) {
        this.buttonTextColorPressed = buttonTextColorPressed;
    }

    public int getAdDividerWidth() {
        return adDividerWidth;
    }

    /**
     * Setting -1 again switches the bottom margin off, whatever marginWidth holds.
     */
    public void setAdDividerWidth(int adDividerWidth) {
        this.adDividerWidth = adDividerWidth;
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public void setMarginWidth(int marginWidth) {
        this.marginWidth = marginWidth;
    }
}
