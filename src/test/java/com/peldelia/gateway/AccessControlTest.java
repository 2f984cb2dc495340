/*
 * Exercises the running gateway end to end: each test stores a setting in Redis, polls with await
 * until a request shows it has taken effect, then checks status codes, response headers and the
 * errorType field of the JSON error body. The list and gateway-info settings are removed or
 * restored so later requests go through.
 */
package com.peldelia.gateway;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Job 4 (black/white list and pause), job 5 (CORS), job 6 (security settings) and job 9 (interface
 * take-down).
 */
class AccessControlTest extends GatewayTestBase {

    /**
     * Asserts both the status and the errorType field, for requests without extra headers.
     */
    private void expectError(String path, int status, String errorType) {
        client().get().uri(path).exchange().expectStatus().isEqualTo(status).expectBody()
            .jsonPath("$.errorType").isEqualTo(errorType);
    }

    @Test
    void blackAndWhiteListsAndPauseBlockCallers() {
        String acl = "gtw[" + CODE + "].black-white-list";
        set(acl, "{\"kind\":\"BLACK\",\"ips\":\"10.0.0.1,127.0.0.0/8\"}");
        // Polls because the new list takes effect asynchronously; asserting at once could still
        // see the previous state.
        await(() -> client().get().uri("/demo/a").exchange().returnResult(String.class).getStatus().value() == 406);
        expectError("/demo/a", 406, "BLACK_LIST_CHECK_FAILED");

        set(acl, "{\"kind\":\"WHITE\",\"ips\":\"10.0.0.0/8\",\"hosts\":\"api.local\"}");
        await(() -> client().get().uri("/demo/a").header("X-Forwarded-For", "10.1.2.3").exchange().returnResult(String.class)
            .getStatus().value() == 200);
        expectError("/demo/a", 406, "WHITE_LIST_CHECK_FAILED");
        // The hosts entry names callers, so a caller outside the list is not let in by the Host header it sends.
        client().get().uri("/demo/a").header("Host", "api.local").exchange().expectStatus().isEqualTo(406);
        redis.delete(acl);

        String info = "gtw[" + CODE + "].gateway-info";
        try {
            set(info, "{\"id\":\"g1\",\"name\":\"gw-test\",\"status\":\"1\"}");
            // Status 1 in gateway-info pauses the gateway, which answers 502.
            await(() -> client().get().uri("/demo/a").exchange().returnResult(String.class).getStatus().value() == 502);
            expectError("/demo/a", 502, "GATEWAY_PAUSED");
            // The status endpoint reports false while paused.
            client().get().uri("/api/gatewayCache/getStatus").exchange().expectBody(String.class).isEqualTo("false");
        } finally {
            // Restored in finally so a failed assertion does not leave the gateway paused for
            // other tests.
            redis.opsForValue().set(info, "{\"id\":\"g1\",\"name\":\"gw-test\",\"status\":\"0\"}");
        }
        await(() -> client().get().uri("/demo/a").exchange().returnResult(String.class).getStatus().value() == 200);
    }

    @Test
    void corsFollowsTheStoredSettings() {
        set("gtw[" + CODE + "].gateway-cors", "{\"path\":\"/demo/**\",\"origin\":[\"http://app.local\"],\"method\":[\"GET\"],"
            + "\"header\":[\"*\"],\"credentials\":\"1\",\"maxAge\":\"600\"}");
        // Waits until preflight responses carry the configured origin.
        await(() -> "http://app.local".equals(client().options().uri("/demo/a").header("Origin", "http://app.local")
            .header("Access-Control-Request-Method", "GET").exchange().returnResult(String.class).getResponseHeaders()
            .getAccessControlAllowOrigin()));
        // credentials 1 shows up as Access-Control-Allow-Credentials true, and maxAge as
        // Access-Control-Max-Age 600.
        client().options().uri("/demo/a").header("Origin", "http://app.local").header("Access-Control-Request-Method", "GET")
            .exchange().expectStatus().isOk().expectHeader().valueEquals("Access-Control-Allow-Credentials", "true")
            .expectHeader().valueEquals("Access-Control-Max-Age", "600");
        // An origin outside the list gets 403 on preflight.
        client().options().uri("/demo/a").header("Origin", "http://evil.local").header("Access-Control-Request-Method", "GET")
            .exchange().expectStatus().isForbidden();
    }

    @Test
    void securitySettingsBlockAttacksAndAddHeaders() {
        set("gtw[" + CODE + "].gateway-security-setting", "{\"sqlStauts\":\"1\",\"traceStauts\":\"1\",\"xoptionsStauts\":\"1\","
            + "\"xfreamOptions\":\"deny\",\"hstsStauts\":\"1\",\"hsts\":\"max-age=600\"}");
        // A query containing select 1 trips the SQL injection check once the setting is live.
        await(() -> client().get().uri("/demo/a?q=select 1").exchange().returnResult(String.class).getStatus().value() == 406);
        expectError("/demo/a?q=select 1", 406, "SQL_INJECTION_ERROR");
        // With trace checking on, TRACE is refused with 405.
        client().method(HttpMethod.TRACE).uri("/demo/a").exchange().expectStatus().isEqualTo(405).expectBody()
            .jsonPath("$.errorType").isEqualTo("TRACE_REQUEST_ERROR");
        // A harmless query passes and carries the frame option and HSTS values from the setting.
        client().get().uri("/demo/a?q=1").exchange().expectStatus().isOk().expectHeader().valueEquals("X-Frame-Options", "deny")
            .expectHeader().valueEquals("Strict-Transport-Security", "max-age=600");
    }

    @Test
    void interfacesInTheForbidListAreRefused() {
        set("api[interface-forbid].api.end", "[\"/demo/down\",\"r#GET#/x#OTHER_OP\"]");
        // The list holds a bare path and a #-separated entry; only the bare path is requested
        // here.
        await(() -> client().get().uri("/demo/down").exchange().returnResult(String.class).getStatus().value() == 406);
        expectError("/demo/down", 406, "INTERFACE_FORBID_ERROR");
        // A path missing from the list still reaches the backend.
        client().get().uri("/demo/up").exchange().expectStatus().isOk();
    }

    @Test
    void forbiddenPathsWithoutAnOperationCodeAreRefused() {
        set("gtw[" + CODE + "].route.id[free].route", route("free", "ENABLED", "/free/**", backendUrl()));
        set("api[interface-forbid].api.end", "[\"/free/down\"]");
        await(() -> client().get().uri("/free/down").exchange().returnResult(String.class).getStatus().value() == 406);
        expectError("/free/down", 406, "INTERFACE_FORBID_ERROR");
    }

    @Test
    void csrfChecksTheRefererAgainstTheList() {
        set("gtw[" + CODE + "].gateway-security-setting", "{\"csrfStauts\":\"1\",\"refererList\":\"app.local,127.0.0.1\"}");
        await(() -> client().get().uri("/demo/a").header("Referer", "http://other.local/page").exchange()
            .returnResult(String.class).getStatus().value() == 406);
        client().get().uri("/demo/a").header("Referer", "http://other.local/page").exchange().expectStatus().isEqualTo(406)
            .expectBody().jsonPath("$.errorType").isEqualTo("CSRF_ATTACK_ERROR");
        // A Referer whose host is on the list passes.
        client().get().uri("/demo/a").header("Referer", "http://app.local/page").exchange().expectStatus().isOk();
        // A request with no Referer at all is let through.
        client().get().uri("/demo/a").exchange().expectStatus().isOk();
    }
}
