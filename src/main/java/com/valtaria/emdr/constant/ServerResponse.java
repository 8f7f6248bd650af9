/*
 * Response envelope: code and message strings around one ResponseData payload.
 */
package com.valtaria.emdr.constant;

public class ServerResponse {
    public String code;

    public String msg;

    public ResponseData data;
}
