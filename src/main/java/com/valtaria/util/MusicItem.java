/*
 * Holds one meditation track's picture and music file names, theme name and id in public fields.
 * Each setter only assigns its field, with no check or derivation, and any field not set stays
 * null.
 */
package com.valtaria.util;

/**
 * One meditation track: its pictures and music file names, theme name and id.
 */
public class MusicItem {
    public String picUrl;
    public String picThumUrl;
    public String picdlUrl;
    public String musicUrl;
    public String themeName;
    public String meditationThemeID;

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPicThumUrl(String picThumUrl) {
        this.picThumUrl = picThumUrl;
    }

    public void setPicdlUrl(String picdlUrl) {
        this.picdlUrl = picdlUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public void setMeditationThemeID(String meditationThemeID) {
        this.meditationThemeID = meditationThemeID;
    }
}
