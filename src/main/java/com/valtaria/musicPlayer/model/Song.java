package com.valtaria.musicPlayer.model;

import android.os.Bundle;

/**
 * A track for PlayManager, kept in the Bundle it is built from: the path (a local file or an
 * http URL) and the title and content texts.
 */
public class Song {
    private final Bundle bundle;

    public Song(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getPath() {
        return bundle.getString("path");
    }

    public void setPath(String path) {
        bundle.putString("path", path);
    }

    public void setTitle(String title) {
        bundle.putString("title", title);
    }

    public void setContent(String content) {
        bundle.putString("content", content);
    }
}
