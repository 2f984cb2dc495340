/*
 * Strategy for counting how many exception rules a response body hits.
 */
package com.peldelia.gateway.core.exDict;

import com.peldelia.gateway.core.model.exDict.ApiExceptionRule;

import java.util.List;

public interface ExRuleChecker {
    int ruleHits(String body, List<ApiExceptionRule> exRuleList);
}
