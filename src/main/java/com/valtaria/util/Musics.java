package com.valtaria.util;

import java.util.List;

/**
 * The meditation music list as the server sends it.
 */
public class Musics {
    public List<MusicItem> data;
}
