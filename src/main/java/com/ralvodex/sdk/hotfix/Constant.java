/*
 * Shared mutable state read by ConditionUtil. Ints start at -1 and strings start empty until
 * assigned.
 */
package com.ralvodex.sdk.hotfix;

public class Constant {

    public static String appkey = "";
    public static String vname = "";
    public static String devicemodel = "";
    public static String language = "";
    public static String net = "";

    public static int oscode = -1;
    public static int vcode = -1;

    /**
     * game level
     */
    public static int gameLevel = -1;
}
