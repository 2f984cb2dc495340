/*
 * Counts how many exception rules occur as plain substrings of a response body.
 */
package com.peldelia.gateway.core.exDict;

import com.peldelia.gateway.core.model.exDict.ApiExceptionRule;

import java.util.List;

public class DefaultExRuleChecker implements ExRuleChecker {

    @Override
    public int ruleHits(String responseBody, List<ApiExceptionRule> ruleList) {
        int count = 0;
        for (ApiExceptionRule apiExceptionRule : ruleList) {
            // The match is case-sensitive, and a rule found several times still adds only one; for
            // example, rules "timeout" and "error" against "error: timeout" give 2.
            if (responseBody.contains(apiExceptionRule.getExRule())) {
                count++;
            }
        }
        return count;
    }
}
