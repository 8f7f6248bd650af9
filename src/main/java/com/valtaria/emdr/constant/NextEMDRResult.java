/*
 * Title audio URL and title text, carried inside ResponseData.nextEMDRResult.
 */
package com.valtaria.emdr.constant;

public class NextEMDRResult {
    public String titleAudioUrl;
    public String titleStr;
}
