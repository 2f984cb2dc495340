/*
 * Starts the gateway through the base class and checks the plug-in probes: healthyTest answers 6,
 * and getStartTime, given an IP in the body, returns that same 6 as healthyTestRes plus an
 * instant.
 */
package com.peldelia.gateway;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Job 1 (start) and job 14 (plug-in checks).
 */
class StartTest extends GatewayTestBase {

    @Test
    void startsAgainstRedisAndAnswersHealthyTest() {
        client().post().uri("/api/plugins/healthyTest").contentType(MediaType.APPLICATION_JSON).exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo("6");
        client().post().uri("/api/plugins/getStartTime").contentType(MediaType.APPLICATION_JSON).bodyValue("127.0.0.1")
            .exchange().expectStatus().isOk().expectBody().jsonPath("$.healthyTestRes").isEqualTo("6")
            .jsonPath("$.instant").exists();
    }
}
