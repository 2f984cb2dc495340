package com.peldelia.gateway.core.model.apiToken;

/**
 * Token 详情。
 */
public class TokenDetail {
}
