/*
 * Checks that the gateway forwards requests along routes kept in Redis, that adding, disabling,
 * re-enabling and deleting a route changes traffic while the gateway runs, and that short URLs are
 * expanded from a Redis hash. After each write, the tests poll with await until the new state
 * shows instead of asserting at once.
 */
package com.peldelia.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Job 2 (routing) and job 3 (short URLs).
 */
class RoutingTest extends GatewayTestBase {

    /**
     * Returns only the HTTP status of a GET and drops the body, so it can serve as an await
     * condition.
     */
    private int status(String path) {
        return client().get().uri(path).exchange().returnResult(String.class).getStatus().value();
    }

    /**
     * Returns the route listing as raw JSON text, which the tests search for the substring
     * "id":"live" instead of parsing it.
     */
    private String routes() {
        return client().get().uri("/api/routes/allRoutes").accept(MediaType.APPLICATION_JSON)
            .header("Content-Type", "application/json").exchange().expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    void routeLoadedAtStartProxiesToItsBackend() {
        // The backend's reply reports the path it received, so /demo/hello?x=1 shows that path and
        // query pass through unchanged; operationCode must read DEMO_OP.
        client().get().uri("/demo/hello?x=1").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.path").isEqualTo("/demo/hello?x=1").jsonPath("$.operationCode").isEqualTo("DEMO_OP");
    }

    @Test
    void addedDisabledAndDeletedRoutesTakeEffectLive() {
        redis.opsForHash().put("esb:interface:prefix:code:mapping-path", "/live/**", "LIVE_OP");
        // The key has the form gtw[<gateway code>].route.id[<route id>].route, the same form
        // RulesTest expects from id2Route.
        String key = "gtw[" + CODE + "].route.id[live].route";
        set(key, route("live", "ENABLED", "/live/**", backendUrl()));
        await(() -> status("/live/a") == 200);
        assertThat(routes()).contains("\"id\":\"live\"");

        set(key, route("live", "DISABLED", "/live/**", backendUrl()));
        // A disabled route no longer reaches the backend: the gateway answers 404 itself with
        // errorType ROUTE_NOT_FOUND.
        await(() -> status("/live/a") == 404);
        client().get().uri("/live/a").exchange().expectBody().jsonPath("$.errorType").isEqualTo("ROUTE_NOT_FOUND");

        set(key, route("live", "ENABLED", "/live/**", backendUrl()));
        await(() -> status("/live/a") == 200);
        // Deleting the key removes the route outright, so the path gives 404 and the id drops out
        // of the listing.
        redis.delete(key);
        await(() -> status("/live/a") == 404);
        assertThat(routes()).doesNotContain("\"id\":\"live\"");
    }

    @Test
    void aRouteWhosePathHasNoOperationCodeAnswersFromItsBackend() {
        set("gtw[" + CODE + "].route.id[nocode].route", route("nocode", "ENABLED", "/nocode/**", backendUrl()));
        // Waits only until the route is live (not 404), then asserts the 200 and echoed path
        // separately, with no entry in the operation-code hash.
        await(() -> status("/nocode/a") != 404);
        client().get().uri("/nocode/a").exchange().expectStatus().isOk().expectBody().jsonPath("$.path").isEqualTo("/nocode/a");
    }

    @Test
    void shortUrlIsRewrittenFromTheMappingHash() {
        redis.opsForHash().put("esb:interface:short:path:mapping", "ab12CD34", "/demo/items/{id}/{part}");
        // The part after "AG." is looked up in the hash, and the placeholders are filled in order
        // from the remaining segments: {id}=7 and {part}=9 give /demo/items/7/9.
        client().get().uri("/AG.ab12CD34/7/9").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.path").isEqualTo("/demo/items/7/9");
    }
}
