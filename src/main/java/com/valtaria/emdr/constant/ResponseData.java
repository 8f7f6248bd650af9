/*
 * Payload of ServerResponse describing one step: type, title text and audio, media URL, record id
 * and URL key. Every field is a public String, including the status values abnormalFinished and
 * finishFlag, so callers compare text rather than booleans.
 */
package com.valtaria.emdr.constant;

public class ResponseData {
    public String emdrType;
    public String titleAudioUrl;
    public String titleStr;
    public String mediaUrl;
    public String abnormalFinished;

    public String desensitizationType;

    /**
     * Nested title data for the following step; it has no getter and is read through the public
     * field.
     */
    public NextEMDRResult nextEMDRResult;

    public String finishFlag;

    public String getEmdrType() {
        return emdrType;
    }

    public String getTitleAudioUrl() {
        return titleAudioUrl;
    }

    public String getTitleStr() {
        return titleStr;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getAbnormalFinished() {
        return abnormalFinished;
    }

    public String getDesensitizationType() {
        return desensitizationType;
    }

    public String getFinishFlag() {
        return finishFlag;
    }


    public String emdrRecordId;

    public String getEmdrRecordId() {
        return emdrRecordId;
    }

    public String urlKey;

    public String getUrlKey() {
        return urlKey;
    }
}
