/*
 * Payload carried in WebResult.data. It mixes media details, record and stability-tool ids, good
 * and bad cognition tag lists, the next EMDR step and a stability question; every scalar field is
 * a string.
 */
package com.valtaria.constant;

import com.valtaria.emdr.constant.CognitionItem;
import com.valtaria.emdr.constant.NextEMDRResult;
import com.valtaria.stable.constant.StableQuestion;

import java.util.List;

public class WebData {
    public String audioFlag;
    public String category;
    public String categoryName;
    public String description;
    public String fee;
    public String finishedStr;
    public String mediaType;
    public String mediaUrl;
    public String recordId;
    public String stabilityToolId;
    public String title;
    public String totalTime;
    public String urlKey;
    public String viewTimes;
    public String abnormalFinished;
    //好坏认知标签
    public List<CognitionItem> GoodCognition;
    public List<CognitionItem> BadCognition;
    public NextEMDRResult nextEMDRResult;
    public String stabilityId;
    public StableQuestion stabilityJsonPo;
    public String mediaFee;
}
