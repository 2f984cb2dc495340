/*
 * Contract for checking a response body, recording any exception match on the access log.
 */
package com.peldelia.gateway.core.exDict;

import com.peldelia.gateway.core.log.AccessLog;

public interface BusinessMessageVerification {
    boolean verify(String responseBody, AccessLog log);
    ExRuleChecker getExRuleChecker();
}
