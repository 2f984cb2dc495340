package com.peldelia.gateway.util;

import com.alibaba.cloud.commons.lang.StringUtils;

import java.util.List;

/**
 * @Description: 用于路径匹配
 */
public class PathUtils {
    /**
     * @param pathRange 规则路径
     * @param path      需要匹配的路径
     * @description: 判断路径是否可以匹配 例如 ([/gateway/system/menu/**],[/gateway/system/menu/153654])
     * @return: boolean
     */
    public static boolean pathIsMatchToAsterisk(String pathRange, String path) {
        if (StringUtils.isEmpty(pathRange)) throw new NullPointerException("起始路径不能为空！");
        if (StringUtils.isEmpty(path)) throw new NullPointerException("路径不能为空！");
        // If pathRange has no "**", index is -1 and substring throws; callers only pass patterns
        // containing it.
        int index = pathRange.indexOf("**");
        String pathRuleStr = pathRange.replace("**", "");
        // Cuts path at the "**" position; a shorter path is compared whole.
        String pathHeadStr = path.substring(0, Math.min(index, path.length()));
        String pathRule = org.apache.commons.lang3.StringUtils.strip(pathRuleStr, "/");
        String pathHead = org.apache.commons.lang3.StringUtils.strip(pathHeadStr, "/");
        if (pathRule.equals(pathHead)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @Description: 检查路径是否可以匹配过滤规则
     * @return: boolean
     */
    public static boolean isValidPath(List<String> pathList, String path) {
        // An empty pathList returns true; otherwise true only on the first matching rule.
        boolean flag = true;
        for (String patRule : pathList) {
            if (patRule.contains("**")) {
                if (!pathIsMatchToAsterisk(patRule, path)) {
                    flag = false;
                } else {
                    return true;
                }
            } else {
                if (!patRule.equals(path)) {
                    flag = false;
                } else {
                    return true;
                }
            }
        }
        return flag;
    }
}
