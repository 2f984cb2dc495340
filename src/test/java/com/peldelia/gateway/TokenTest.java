/*
 * Exercises the token gates in front of /demo/t: online tokens stored per operation code,
 * subscriptions keyed client-operation-1, temporary tokens sent in X-Gov-Signature, and a token
 * issued by getToken that then passes a TokenAuthorization policy bound to the demo route. Token
 * and subscription failures answer 406; authorization failures answer 401.
 */
package com.peldelia.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Job 7 (token checks) and job 8 (token issue).
 */
class TokenTest extends GatewayTestBase {

    /**
     * Status of GET /demo/t with a single header; used in await conditions.
     */
    private int status(String header, String value) {
        return client().get().uri("/demo/t").header(header, value).exchange().returnResult(String.class).getStatus().value();
    }

    @Test
    void onlineTokenAndSubscriptionChecks() {
        // One hour ahead in epoch milliseconds, so the stored tokens are still valid during the
        // test.
        long expire = System.currentTimeMillis() + 3600000;
        set("OPERATION-TOKEN-INFO-DEMO_OP", "{\"token\":\"tok1\",\"consumerAppCode\":\"APP1\",\"expireTime\":" + expire + "}");
        set("APP1-DEMO_OP-1", "1");
        set("gateway-token-validate-setting", "true");
        // Waiting for a wrong OnlineToken to give 406 shows the validate setting has taken effect.
        await(() -> status("OnlineToken", "bad") == 406);
        client().get().uri("/demo/t").exchange().expectStatus().isEqualTo(406).expectBody()
            .jsonPath("$.errorType").isEqualTo("TOKEN_VALIDATE_ERROR");
        client().get().uri("/demo/t").header("OnlineToken", "tok1").exchange().expectStatus().isOk();
        // APP1 with DEMO_OP matches the key APP1-DEMO_OP-1 set above; APP2 has no such key and
        // fails with API_SUBSCRIBE_EXCEPTION.
        client().get().uri("/demo/t").header("ClientId", "APP1").header("OperationCode", "DEMO_OP").exchange().expectStatus().isOk();
        client().get().uri("/demo/t").header("ClientId", "APP2").header("OperationCode", "DEMO_OP").exchange()
            .expectStatus().isEqualTo(406).expectBody().jsonPath("$.errorType").isEqualTo("API_SUBSCRIBE_EXCEPTION");

        set("token[t1].temporary-token", "[{\"token\":\"tmp1\",\"operationCode\":\"DEMO_OP\",\"clientId\":\"APP9\",\"expireTime\":"
            + expire + "}]");
        // tmp1 is listed for DEMO_OP in the temporary-token array, so it passes once loaded, while
        // any other value fails.
        await(() -> status("X-Gov-Signature", "tmp1") == 200);
        client().get().uri("/demo/t").header("X-Gov-Signature", "other").exchange().expectStatus().isEqualTo(406)
            .expectBody().jsonPath("$.errorType").isEqualTo("TEMPORARY_TOKEN_VERIFICATION_FAILED");
    }

    @Test
    void issuedTokenPassesTheTokenAuthorizationPolicy() {
        set("ESB,systemCache|String|SYS1", "json:{\"appKey\":\"k1\",\"appSecret\":\"s1\",\"appCode\":\"APP1\",\"tokenExpireTime\":5}");
        // A wrong secret still gets a JSON reply with success false and a fixed message rather
        // than an HTTP error.
        client().post().uri("/api/esb/system/secret/getToken").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"appKey\":\"k1\",\"appSecret\":\"bad\"}").exchange().expectBody()
            .jsonPath("$.success").isEqualTo(false).jsonPath("$.message").isEqualTo("凭证无效");
        Map<?, ?> result = client().post().uri("/api/esb/system/secret/getToken").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"appKey\":\"k1\",\"appSecret\":\"s1\"}").exchange().expectBody(Map.class).returnResult().getResponseBody();
        String token = (String) ((Map<?, ?>) result.get("data")).get("token");
        // Issuing stores TOKEN-AUTHORIZATION-<token> with clientId APP1, the appCode of the system
        // record written above.
        assertThat(redis.opsForValue().get("TOKEN-AUTHORIZATION-" + token)).contains("\"clientId\":\"APP1\"");
        written(("TOKEN-AUTHORIZATION-" + token));

        set("esb-policy-config-ta1", "{\"id\":\"ta1\",\"policyType\":\"TokenAuthorization\","
            + "\"policyConfig\":\"{\\\"tokenPosition\\\":\\\"header\\\",\\\"tokenKey\\\":\\\"Authorization\\\"}\"}");
        set("esb-policy-relation-demo-TokenAuthorization",
            "{\"policyId\":\"ta1\",\"policyType\":\"TokenAuthorization\",\"effectLevel\":\"1\",\"routeId\":\"demo\"}");
        // The policy reads the token from header Authorization, and effect level 1 binds it to
        // route demo, matching the key demo-TokenAuthorization; an unknown token gives 401.
        await(() -> status("Authorization", "nope") == 401);
        client().get().uri("/demo/t").exchange().expectStatus().isUnauthorized().expectBody()
            .jsonPath("$.errorType").isEqualTo("TOKEN_AUTHORIZATION_ERROR");
        client().get().uri("/demo/t").header("Authorization", token).exchange().expectStatus().isOk();
    }
}
