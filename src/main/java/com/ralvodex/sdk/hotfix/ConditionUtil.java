package com.ralvodex.sdk.hotfix;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditionUtil {

    public static boolean check(String conditionStr) {
        if (!TextUtils.isEmpty(conditionStr)) {
            List<String> list = getListFromCondition(conditionStr);
            for (String condition : list) {
                Map<String, String> map = getMapFromCondition(condition);
                boolean success = base(map);
                if (success) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 转化为条件表达式,key 为 xxx_in / xxx_out
     */
    private static HashMap<String, String> getMapFromCondition(String condition) {
        HashMap<String, String> map = new HashMap<String, String>();
        String[] kvs = condition.split("\\$\\$");
        for (String kv : kvs) {
            if (!TextUtils.isEmpty(kv)) {
                int index = kv.indexOf(":");
                if (index > 0 && index < kv.length() - 1) {
                    map.put(kv.substring(0, index), kv.substring(index + 1));
                }
            }
        }
        return map;
    }

    /**
     * 判断是否满足其中一个
     *
     * @param condition like xxxx||xxxxx||xxxxxx
     */
    private static List<String> getListFromCondition(String condition) {
        List<String> list = new ArrayList<>();
        String[] kvs = condition.split("\\|\\|");
        for (String kv : kvs) {
            if (!TextUtils.isEmpty(kv)) {
                list.add(kv);
            }
        }
        return list;
    }

    /**
     * 基础过滤
     */
    private static boolean base(Map<String, String> jsonObject) {
        return vcode(jsonObject) && oscode(jsonObject)
                && language(jsonObject) && net(jsonObject) && level(jsonObject) && devicemodel(jsonObject);
    }

    /**
     * 是否在热更的版本范围之内
     */
    private static boolean vcode(Map<String, String> jsonObject) {
        if (jsonObject.containsKey("vcode_in") || jsonObject.containsKey("vcode_out")) {
            int vcode = Constant.vcode;
            return intType(jsonObject, "vcode", vcode);
        }
        return true;
    }

    private static boolean oscode(Map<String, String> jsonObject) {
        if (jsonObject.containsKey("oscode_in") || jsonObject.containsKey("oscode_out")) {
            int oscode = Constant.oscode;
            return intType(jsonObject, "oscode", oscode);
        }
        return true;
    }

    private static boolean devicemodel(Map<String, String> jsonObject) {
        if (jsonObject.containsKey("devicemodel_in") || jsonObject.containsKey("devicemodel_out")) {
            String devicemodel = Constant.devicemodel;
            return stringType(jsonObject, "devicemodel", devicemodel);
        }
        return true;
    }

    private static boolean language(Map<String, String> jsonObject) {
        if (jsonObject.containsKey("language_in") || jsonObject.containsKey("language_out")) {
            String language = Constant.language;
            return stringType(jsonObject, "language", language);
        }
        return true;
    }

    private static boolean net(Map<String, String> jsonObject) {
        if (jsonObject.containsKey("net_in") || jsonObject.containsKey("net_out")) {
            String net = Constant.net;
            return stringType(jsonObject, "net", net);
        }
        return true;
    }

    private static boolean level(Map<String, String> jsonObject) {
        if (jsonObject.containsKey("level_in") || jsonObject.containsKey("level_out")) {
            int level = Constant.gameLevel;
            return intType(jsonObject, "level", level);
        }
        return true;
    }

    private static boolean stringType(Map<String, String> jsonObject, String type,
                                      String checkValue) {
        boolean success = true;
        String key = type + "_in";
        if (jsonObject.containsKey(key)) {
            if (TextUtils.isEmpty(checkValue)) {
                success = false;
            } else {
                success = getString(jsonObject, checkValue, key);
            }
        } else {
            key = type + "_out";
            // check out
            if (jsonObject.containsKey(key)) {
                if (TextUtils.isEmpty(checkValue)) {
                    success = true;
                } else {
                    success = !getString(jsonObject, checkValue, key);
                }
            }
        }
        return success;
    }

    /**
     * 判断当前字符串是否等于 list中的某一个
     */
    private static boolean getString(Map<String, String> jsonObject, String checkValue, String key) {
        boolean success = false;
        String[] stringArray = jsonObject.get(key).split(",");
        for (String temp : stringArray) {
            if (checkValue.equals(temp)) {
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * 默认优先判断 in
     */
    private static boolean intType(Map<String, String> jsonObject, String type, int checkValue) {
        boolean success = true;
        String key = type + "_in";
        if (jsonObject.containsKey(key)) {
            success = getInt(jsonObject, checkValue, key);
        } else {
            key = type + "_out";
            // check out
            if (jsonObject.containsKey(key)) {
                if (getInt(jsonObject, checkValue, key)) { // in
                    success = false;
                } else {
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * 判断当前数字是否在 list 之中
     *
     * @param key        格式 like xxx-xxx also xxx
     */
    private static boolean getInt(Map<String, String> jsonObject, int checkValue, String key) {
        boolean success = true;
        String[] stringArray = jsonObject.get(key).split(",");
        for (String temp : stringArray) {
            if (temp.contains("-")) {
                String[] splitArray = temp.split("-");
                try {
                    int min = Integer.parseInt(splitArray[0]);
                    int max = Integer.parseInt(splitArray[1]);
                    if (checkValue >= min && checkValue <= max) {
                        return success;
                    }
                } catch (Exception e) {
                    continue;
                }
            } else {
                try {
                    int value = Integer.parseInt(temp);
                    if (checkValue == value) {
                        return success;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
        success = false;
        return success;
    }
}
