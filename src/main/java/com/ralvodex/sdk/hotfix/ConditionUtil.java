/*
 * Decides whether a condition string matches the current app and device state held in Constant.
 * check splits the string on "||" into alternatives and each alternative on "$$" into key:value
 * filters keyed like vcode_in or net_out. It returns true as soon as one alternative passes every
 * filter. Numeric filters accept comma lists of values and inclusive ranges, while string filters
 * accept comma lists matched exactly.
 */
package com.ralvodex.sdk.hotfix;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditionUtil {

    /**
     * A null or empty string matches everything. Example: with Constant.vcode 15 and Constant.net
     * "4g", "vcode_in:10-20$$net_out:wifi||language_in:en" passes on its first alternative, so the
     * second is never evaluated. A non-empty string made only of separators yields no alternatives
     * and returns false.
     */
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
    private static boolean base(Map<String, String> conditionMap) {
        return vcode(conditionMap) && oscode(conditionMap)
                && language(conditionMap) && net(conditionMap) && level(conditionMap) && devicemodel(conditionMap);
    }

    /**
     * 是否在热更的版本范围之内
     */
    private static boolean vcode(Map<String, String> conditionMap) {
        if (conditionMap.containsKey("vcode_in") || conditionMap.containsKey("vcode_out")) {
            return intType(conditionMap, "vcode", Constant.vcode);
        }
        return true;
    }

    private static boolean oscode(Map<String, String> conditionMap) {
        if (conditionMap.containsKey("oscode_in") || conditionMap.containsKey("oscode_out")) {
            return intType(conditionMap, "oscode", Constant.oscode);
        }
        return true;
    }

    private static boolean devicemodel(Map<String, String> conditionMap) {
        if (conditionMap.containsKey("devicemodel_in") || conditionMap.containsKey("devicemodel_out")) {
            return stringType(conditionMap, "devicemodel", Constant.devicemodel);
        }
        return true;
    }

    private static boolean language(Map<String, String> conditionMap) {
        if (conditionMap.containsKey("language_in") || conditionMap.containsKey("language_out")) {
            return stringType(conditionMap, "language", Constant.language);
        }
        return true;
    }

    private static boolean net(Map<String, String> conditionMap) {
        if (conditionMap.containsKey("net_in") || conditionMap.containsKey("net_out")) {
            return stringType(conditionMap, "net", Constant.net);
        }
        return true;
    }

    /**
     * The level keys are compared with Constant.gameLevel.
     */
    private static boolean level(Map<String, String> conditionMap) {
        if (conditionMap.containsKey("level_in") || conditionMap.containsKey("level_out")) {
            return intType(conditionMap, "level", Constant.gameLevel);
        }
        return true;
    }

    /**
     * As in intType, a present _in key takes precedence and any _out key is then ignored. When the
     * current value is empty, an _in filter fails and an _out filter passes without consulting the
     * list.
     */
    private static boolean stringType(Map<String, String> conditionMap, String type,
                                      String checkValue) {
        boolean success = true;
        String key = type + "_in";
        if (conditionMap.containsKey(key)) {
            if (TextUtils.isEmpty(checkValue)) {
                success = false;
            } else {
                success = getString(conditionMap, checkValue, key);
            }
        } else {
            key = type + "_out";
            // check out
            if (conditionMap.containsKey(key)) {
                if (TextUtils.isEmpty(checkValue)) {
                    success = true;
                } else {
                    success = !getString(conditionMap, checkValue, key);
                }
            }
        }
        return success;
    }

    /**
     * 判断当前字符串是否等于 list中的某一个
     */
    private static boolean getString(Map<String, String> conditionMap, String checkValue, String key) {
        boolean success = false;
        String[] stringArray = conditionMap.get(key).split(",");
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
    private static boolean intType(Map<String, String> conditionMap, String type, int checkValue) {
        boolean success = true;
        String key = type + "_in";
        if (conditionMap.containsKey(key)) {
            success = getInt(conditionMap, checkValue, key);
        } else {
            key = type + "_out";
            // check out
            if (conditionMap.containsKey(key)) {
                if (getInt(conditionMap, checkValue, key)) { // in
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
    private static boolean getInt(Map<String, String> conditionMap, int checkValue, String key) {
        String[] stringArray = conditionMap.get(key).split(",");
        for (String temp : stringArray) {
            if (temp.contains("-")) {
                String[] splitArray = temp.split("-");
                try {
                    int min = Integer.parseInt(splitArray[0]);
                    int max = Integer.parseInt(splitArray[1]);
                    if (checkValue >= min && checkValue <= max) {
                        return true;
                    }
                } catch (Exception e) {
                    continue;
                }
            } else {
                try {
                    int value = Integer.parseInt(temp);
                    if (checkValue == value) {
                        return true;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
        return false;
    }
}
