/*
 * Reply envelope: a code and a message text, plus the list of items.
 */
package com.valtaria.stable.constant;

import java.util.ArrayList;

public class MusicListResult {
    public String code;
    public String msg;
    public ArrayList<StableItem> data;
}
