/*
 * Holds one entry of the patch index plus the fields filled in during filtering and download; it
 * is Serializable so that ACache can keep the list of unpacked patches between runs.
 */
package com.ralvodex.sdk.hotfix;

import java.io.Serializable;

public class Patch implements Serializable{

    /**
     * res_id
     * 版本号_资源名称_资源版本号
     */
    public String res_id;
    /**
     * condition
     */
    public String condition;
    /**
     * app_condition
     */
    public String app_condition;
    /**
     * 文件sha1
     */
    public String file_sha1;
    /**
     * 补丁解压路径
     */
    public String file_path;
    /**
     * 解析res_id
     */
    public String res_name;
    /**
     * Parsed from the third part of res_id and compared numerically, so that only the highest
     * version per res_name is kept.
     */
    public double res_v;

    /**
     * 下载是否成功
     */
    public boolean result;

}
