/*
 * Holds the three server URLs as mutable statics with defaults. The ApiRequest constructor reads
 * the base and call API URLs, and getInstance keeps its first instance, so the setters must run
 * before that.
 */
package com.att.webrtcsdk.apicall;

public class Constants {
    private Constants(){
    }
    private static String BASE_URL = "http://127.0.0.1:9000";
    private static String SOCKET_URL = "ws://127.0.0.1:9000";
    private static String BF_URL = "https://api.att.com/RTC/v1/";
    public static void setBaseURL(String baseURL){
        BASE_URL = baseURL;
    }
    public static void setSocketUrl(String socketURL){
        SOCKET_URL = socketURL;
    }
    public static void setBfURL(String bfURL){
        BF_URL = bfURL;
    }
    public static String getBaseURL(){
        return BASE_URL;
    }
    public static String getSocketUrl(){
        return SOCKET_URL;
    }
    public static String getBfURL(){
        return BF_URL;
    }
}
