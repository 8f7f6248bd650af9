package com.valtaria.util;

import com.valtaria.practice.PracticeTimeClass;

import java.util.ArrayList;

/**
 * The practice server's reply. Callers parse it with the raw class, so data is declared with its
 * element type for Gson to build PracticeTimeClass items.
 */
public class HttpResult<T> {
    public String code;
    public ArrayList<PracticeTimeClass> data;
}
