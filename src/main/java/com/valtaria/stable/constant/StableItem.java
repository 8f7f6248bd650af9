/*
 * A list entry as six public strings, each with a getter; nothing is checked or converted, so an
 * absent value stays null.
 */
package com.valtaria.stable.constant;

/**
 * A stabilization tool of the list: its picture, title and audio.
 */
public class StableItem {
    public String backImageUrl;
    public String title;
    public String mediaUrl;
    public String category;
    public String stabilityToolId;
    /**
     * Kept as a string, not a number.
     */
    public String mediaFee;

    public String getBackImageUrl() {
        return backImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getStabilityToolId() {
        return stabilityToolId;
    }

    public String getMediaFee() {
        return mediaFee;
    }
}
