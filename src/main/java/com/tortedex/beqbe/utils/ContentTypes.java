/*
 * Holds the string keys for content types and the chosen content language as public static fields.
 * None is final, so any code can reassign them at run time.
 */
package com.tortedex.beqbe.utils;

public class ContentTypes {
    public static String TYPE_TEXT = "text";
    public static String TYPE_AUDIO = "audio";
    public static String TYPE_VIDEO = "video";
    public static String TYPE_CAROUSEL = "carousel";
    public static String TYPE_MUSIC = "music";
    public static String TYPE_RRSS = "rrss";
    public static String TYPE_GOOGLE_MAP = "google_map";
    public static String TYPE_SLIDESHARE = "slideshare";
    /**
     * The content language picked in SelectLanguageActivity; empty means the device language.
     */
    public static String CONTENT_LANGUAGE = "";
}
