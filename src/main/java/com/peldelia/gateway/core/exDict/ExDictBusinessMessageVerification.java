/*
 * Checks a response body against every exception dictionary held in ApiGatewayCache, scoring each
 * enabled dictionary by how many of its rules the body contains. It then marks the access log with
 * the code of the best-scoring dictionary. True means no dictionary matched; false means one did
 * and its code was written to the log.
 */
package com.peldelia.gateway.core.exDict;

import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.log.AccessLog;
import com.peldelia.gateway.core.model.exDict.ApiExceptionDict;
import com.peldelia.gateway.core.model.exDict.ApiExceptionRule;
import com.peldelia.gateway.core.model.exDict.ExDictMatchModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ExDictBusinessMessageVerification implements BusinessMessageVerification {
    @Override
    public boolean verify(String responseBody, AccessLog log) {
        // A null or empty body passes without consulting the cache.
        if (StringUtils.isEmpty(responseBody)) {
            return true;
        }
        Collection<ApiExceptionDict> exceptionDicts = ApiGatewayCache.getExceptionDictMap().values();
        List<ExDictMatchModel> models = new ArrayList<>(exceptionDicts.size());
        for (ApiExceptionDict exceptionDict : exceptionDicts) {
            // Only an explicit 0 disables a dictionary; null and any other value keep it in use.
            Integer isInUse = exceptionDict.getIsInUse();
            // isInUse如果为空，默认使用异常字典
            if (Objects.nonNull(isInUse) && isInUse == 0){
                continue;
            }
            List<ApiExceptionRule> exceptionRules = exceptionDict.getExceptionRules();
            if (exceptionRules == null || exceptionRules.isEmpty()){
                continue;
            }
            int count = getExRuleChecker().ruleHits(responseBody, exceptionRules);
            if (count > 0){
                models.add(new ExDictMatchModel(exceptionDict.getExCode(), count));
            }
        }
        if (models.isEmpty()){
            return true;
        }
        // 按命中数倒序排序
        models.sort((o1, o2) -> o2.getCount() - o1.getCount());
        // 获取命中数最大的异常编码
        ExDictMatchModel exDictMatchModel = models.get(0);
        log.setExDictCode(exDictMatchModel.getExDictCode());
        return false;
    }

    @Override
    public ExRuleChecker getExRuleChecker() {
        // A new checker is created on every call, and verify calls this once per dictionary.
        return new DefaultExRuleChecker();
    }
}
