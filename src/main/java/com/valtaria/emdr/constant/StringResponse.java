/*
 * Same code and message envelope as ServerResponse, but data is a string.
 */
package com.valtaria.emdr.constant;

public class StringResponse {

    public String code;

    public String msg;

    public String data;
}
