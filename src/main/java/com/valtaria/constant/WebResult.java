/*
 * Top-level server reply that wraps a WebData payload with a code and a message.
 */
package com.valtaria.constant;

public class WebResult {
    public String code;
    public WebData data;
    public String msg;
}
