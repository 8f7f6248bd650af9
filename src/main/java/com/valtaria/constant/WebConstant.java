/*
 * Shared server addresses, user messages, status flags and the local audio cache path. A static
 * block can move the multimedia server and both media URLs to another host through one system
 * property, while the final BASE_URL stays as written. Screens such as AbNormalQuestion build
 * request URLs from SERVER_URL and compare reply codes and flags against the string constants
 * here.
 */
package com.valtaria.constant;

import android.os.Environment;

public class WebConstant {
    //服务器地址
    public static final String BASE_URL="http://203.0.113.10:8021/hm";
    //联网错误
    public static final String NET_WORK_ERROR="网络链接超时，请检查您的网络连接";
    //播放音频文件存储路径
    public static final String LOCAL_MUSIC_FILE_PATH = Environment.getExternalStorageDirectory().getPath()+"/ValtaRia/Music/";
    //数据库版本号
    public static int DATA_BASE_VERSION = 2;
    //新服务器地址
    public static String SERVER_URL = "http://203.0.113.20:8013/multimedia";
    /**
     * Compared with the code field of a server reply. Success is the string "0", so comparisons
     * use equals on strings, not numbers.
     */
    public static String SERVER_SUCCESS = "0";
    public static String NETWORK_ERROR = "网络链接超时";
    public static String LISTEN_MUSIC = "1";
    public static String EMDR_NORMAL_STATUS = "0";
    public static String CONNECTION_MUSIC_URL = "http://boscdn.bpc.baidu.com/v1/developer/26bf49d5-c928-4996-a9df-9b333f0c4b6b.mp3";
    /**
     * AbNormalQuestion compares a reply's abnormalFinished with this value to decide whether the
     * session jumps straight to the end-of-session record page.
     */
    public static String EMDR_FINISH_FLAG="1";
    public static String ENCODE_BUFFER="EMDR_MUSIC";
    //说明更新日期的
    public static String BUILD_DATE = "2018/10/31(beta)";
    //眼部训练引导音频
    public static String EMDR_GUIDE_MUSIC_URL = "http://media.example:8021/emdrMedia/left_right_test.mp3";
    /** System property that points every server and media address at the backend stand-in. */
    public static final String SERVER_SETTING = "valtaria.server";
    static {
        // Runs once, when the class first loads, so the property must be set before WebConstant is
        // first used. For a property value X, SERVER_URL becomes X + "/multimedia" and the two
        // media URLs are rebuilt under X.
        String server = System.getProperty(SERVER_SETTING);
        if (server != null) {
            SERVER_URL = server + "/multimedia";
            CONNECTION_MUSIC_URL = server + "/media/connection.mp3";
            EMDR_GUIDE_MUSIC_URL = server + "/emdrMedia/left_right_test.mp3";
        }
    }
}
