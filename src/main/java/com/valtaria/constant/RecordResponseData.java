/*
 * Plain holder for one server reply: a status code, a message and a nested payload of result and
 * audio fields, all kept as strings.
 */
package com.valtaria.constant;

public class RecordResponseData {
    public String code;
    public ResponseData data;
    public String msg;

    public class ResponseData{
        public String confidence;
        public String nlpResult;
        public String nlpModelResult;
        public String audioUrlCode;
        public String urlKey;
        public String audioStrResult;
    }
}
