/*
 * Holds a server reply's code, message and data payload.
 */
package com.valtaria.emdr;

class IdResponse {
   public String code;
   public String msg;
   public responseData data;
}
