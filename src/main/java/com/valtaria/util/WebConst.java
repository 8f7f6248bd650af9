package com.valtaria.util;

import com.valtaria.constant.WebConstant;

/**
 * Addresses of the practice server, the meditation media and the knowledge service.
 * With the system property {@link WebConstant#SERVER_SETTING} set (to "http://127.0.0.1:PORT", the
 * backend stand-in), every address points at it; without it the default hosts stay.
 */
public class WebConst {
    static final String SERVER = System.getProperty(WebConstant.SERVER_SETTING);
    static final String MEDIA = SERVER != null ? SERVER : "http://media.example:8021";
    //练习服务器地址
    public static final String serverUrl = SERVER != null ? SERVER + "/hm" : WebConstant.BASE_URL;
    //练习音频地址
    public static final String practiceMusUrl = MEDIA + "/practiceMedia/";
    //冥想音乐地址
    public static final String MusicUrl = MEDIA + "/music/";
    //冥想图片地址
    public static final String ImageUrl = MEDIA + "/images/";
    //冥想音乐列表
    public static final String getMusicListUrl = serverUrl + "/meditation/list";
    //页面统计服务地址
    public static final String KNOWLEDGE_URL = SERVER != null ? SERVER + "/knowledge" : "http://media.example:8021/knowledge";
    //微信二维码图片
    public static final String WXcodeImageUrl = ImageUrl + "WXcode.jpg";
}
