/*
 * Sends requests through the gateway and checks what it leaves behind: records and bodies under
 * target/logstore, JSON error answers, alerts that BACKEND recorded in ALERTS, redirects, the
 * log-file endpoints, and bodies passed through unchanged. Each request carries a random
 * X-API-GATEWAY-TRACE-ID, so its access-log line can be found among lines from other tests that
 * share the same file. Configuration goes in through set(), and since the gateway applies it
 * asynchronously, every check that depends on a new key first waits with await(). Result-check,
 * exception-dictionary and policy keys are removed after each test.
 */
package com.peldelia.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.cache.PolicyConfigCacheUtil;
import com.peldelia.gateway.core.resultCheck.ApiResultCheckConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.EntityExchangeResult;

/**
 * Job 10 (access log in the log store), job 11 (errors and alerts) and job 13 (log files).
 */
class LogAndErrorTest extends GatewayTestBase {

    /**
     * The log folder comes from the esb.log.store.path property set in the base class.
     */
    private static final Path ACCESS_LOG = Paths.get("target/logstore/accessLog.log");

    private static String read(Path file) {
        try {
            // A missing file reads as "", so callers can poll before the gateway has created it.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String recordOf(String traceId) {
        // Returns the first line that holds the trace id and the field "position":9, or "" when
        // there is none, so that await can poll on it until the line shows up.
        return Stream.of(read(ACCESS_LOG).split("\n")).filter(line -> line.contains(traceId) && line.contains("\"position\":9"))
            .findFirst().orElse("");
    }

    @Test
    void requestAndResponseRecordsGoToTheLogStore() {
        // A fresh UUID keeps older lines in the shared access log from matching this request.
        String traceId = UUID.randomUUID().toString();
        client().get().uri("/demo/logged").header("X-API-GATEWAY-TRACE-ID", traceId).exchange().expectStatus().isOk();
        await(() -> !recordOf(traceId).isEmpty());
        assertThat(recordOf(traceId)).contains("\"operationCode\":\"DEMO_OP\"", "\"responseStatus\":\"200\"");
        await(() -> read(Paths.get("target/logstore/nodeLog.log")).contains("ResponseComponentGlobalFilter"));

        // a body over the 1 KB of the global setting is written to its folder
        char[] big = new char[3000];
        // 3000 characters is well over the 1 KB body size of the global log setting, so the record
        // is expected to name the body folder rather than hold the text.
        java.util.Arrays.fill(big, 'a');
        String bigTrace = UUID.randomUUID().toString();
        client().post().uri("/demo/big").header("X-API-GATEWAY-TRACE-ID", bigTrace).contentType(MediaType.TEXT_PLAIN)
            .bodyValue(new String(big)).exchange().expectStatus().isOk();
        await(() -> recordOf(bigTrace).contains("target/logstore/body"));
        assertThat(new File("target/logstore/body").list()).isNotEmpty();
    }

    @Test
    void logStoragePolicyExceptionDictionaryAndResultChecks() {
        set("EX-TOKEN-INFO-E1", "{\"exCode\":\"EX001\",\"isInUse\":1,\"exceptionRules\":[{\"exRule\":\"GET\"}]}");
        set("ESB-RESULT-CHECK-CONFIG-DEMO_OP", "{\"interfaceCode\":\"DEMO_OP\",\"enable\":\"ON\",\"checkType\":\"DEFAULT\","
            + "\"config\":\"[{\\\"jsonPath\\\":\\\"$.method\\\",\\\"condition\\\":\\\"eq\\\",\\\"value\\\":\\\"GET\\\"}]\","
            + "\"responseCode\":\"500\",\"responseBody\":\"{\\\"err\\\":\\\"{$.method}\\\"}\"}");
        // The first GET doubles as a wait until the result check takes effect, because the key
        // reaches the gateway asynchronously.
        await(() -> client().get().uri("/demo/rc").exchange().returnResult(String.class).getStatus().value() == 500);
        String traceId = UUID.randomUUID().toString();
        // The echoed method is GET, so the $.method eq GET condition matches. The gateway answers
        // 500, and {$.method} in the configured body is filled in as "GET".
        client().get().uri("/demo/rc").header("X-API-GATEWAY-TRACE-ID", traceId).exchange().expectStatus().isEqualTo(500)
            .expectBody().json("{\"err\":\"GET\"}");
        // A POST echoes "POST", so the condition fails and the backend's 200 comes through.
        client().post().uri("/demo/rc").exchange().expectStatus().isOk();
        await(() -> !recordOf(traceId).isEmpty());
        assertThat(recordOf(traceId)).contains("\"exDictCode\":\"EX001\"", "\"status\":\"500\"");

        set("esb-policy-config-ls1", "{\"id\":\"ls1\",\"policyType\":\"LogStorage\",\"policyConfig\":\"{\\\"storageType\\\":\\\"0\\\"}\"}");
        set("esb-policy-relation-demo-LogStorage", "{\"policyId\":\"ls1\",\"policyType\":\"LogStorage\",\"effectLevel\":\"1\",\"routeId\":\"demo\"}");
        // Waits for the relation to reach the cache. Otherwise the next request could run before
        // storage type 0 applies to route demo.
        await(() -> PolicyConfigCacheUtil.getPolicyRelation(null, null, "demo", "", "LogStorage") != null);
        String unlogged = UUID.randomUUID().toString();
        client().post().uri("/demo/n").header("X-API-GATEWAY-TRACE-ID", unlogged).exchange().expectStatus().isOk();
        // Deleted straight away rather than after the test, so the next request runs without the
        // policy.
        redis.delete("esb-policy-relation-demo-LogStorage");
        await(() -> PolicyConfigCacheUtil.getPolicyRelation(null, null, "demo", "", "LogStorage") == null);
        String logged = UUID.randomUUID().toString();
        client().post().uri("/demo/n").header("X-API-GATEWAY-TRACE-ID", logged).exchange().expectStatus().isOk();
        // Waiting for the later request's record first gives the earlier one time to be written,
        // if it were going to be, before checking that it is absent.
        await(() -> !recordOf(logged).isEmpty());
        assertThat(recordOf(unlogged)).isEmpty();
    }

    @Test
    void gatewayErrorsAreJsonAndAlertsReachTheManagementServer() {
        // Written straight to the hash, so this mapping is not tracked and stays after the test.
        redis.opsForHash().put("esb:interface:prefix:code:mapping-path", "/down/**", "DOWN_OP");
        set("gtw[" + CODE + "].route.id[down].route", route("down", "ENABLED", "/down/**", "http://127.0.0.1:" + freePort()));
        await(() -> client().get().uri("/down/x").exchange().returnResult(String.class).getStatus().value() == 408);
        client().get().uri("/down/x").exchange().expectStatus().isEqualTo(408).expectBody()
            .jsonPath("$.errorType").isEqualTo("API_SERVICE_EXCEPTION").jsonPath("$.errorCode").isEqualTo(9102);
        // The alert is expected to name the failed route's operation code, DOWN_OP, taken from the
        // mapping written above.
        await(() -> ALERTS.stream().anyMatch(a -> a.startsWith("/api/esb/monitor/alarm/send-alarm-message")
            && a.contains("\"operationCode\":\"DOWN_OP\"")));

        // The backend answers 500 with an attachment header. The gateway is expected to answer 408
        // with the same error type rather than pass the download through.
        client().get().uri("/demo/attach/status/500").exchange().expectStatus().isEqualTo(408).expectBody()
            .jsonPath("$.errorType").isEqualTo("API_SERVICE_EXCEPTION");

        set("gtw[" + CODE + "].gateway-redirct-list", "[{\"errorCode\":\"API_SERVICE_EXCEPTION\",\"url\":\"example.org/sorry\"}]");
        // Once the redirect list is cached, the same error is expected to answer 303.
        await(() -> client().get().uri("/down/x").exchange().returnResult(String.class).getStatus().value() == 303);
        client().get().uri("/down/x").exchange().expectHeader().valueEquals("Location", "http://example.org/sorry");
    }

    @Test
    void logFilesAreListedReadAndDownloaded() {
        // The first listed name is expected to be api.gateway.log, which the next two requests
        // then read and download.
        client().get().uri("/log/names").exchange().expectStatus().isOk().expectBody().jsonPath("$[0]").isEqualTo("api.gateway.log");
        client().get().uri("/log/content?logName=api.gateway.log&lineNo=1").exchange().expectStatus().isOk()
            .expectBody(String.class).value(text -> assertThat(text).isNotBlank());
        client().get().uri("/log/download?logName=api.gateway.log").exchange().expectStatus().isOk()
            .expectBody(byte[].class).value(bytes -> assertThat(bytes).isNotEmpty());
    }

    @Test
    void binaryAndOtherCharsetBodiesReachTheClientUnchanged() throws IOException {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', (byte) 0xff, (byte) 0xd8, 0, (byte) 0x80, (byte) 0xc3, '('};
        // The /raw/ backend echoes these bytes unchanged, so any decoding or re-encoding along the
        // way would show up as a mismatch.
        client().post().uri("/demo/raw/a.png").contentType(MediaType.IMAGE_PNG).bodyValue(png).exchange().expectStatus().isOk()
            .expectBody(byte[].class).isEqualTo(png);

        // a GBK body, plain and gzip-encoded, reads back in the charset the answer names
        String text = "{\"name\":\"中文\"}";
        MediaType gbk = MediaType.parseMediaType("application/json;charset=GBK");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so the gzip trailer is written and the data is
        // complete.
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(text.getBytes("GBK"));
        }
        EntityExchangeResult<byte[]> plain = client().post().uri("/demo/raw/gbk").contentType(gbk).bodyValue(text.getBytes("GBK"))
            .exchange().expectBody(byte[].class).returnResult();
        // Decodes with the charset named in the answer's Content-Type, which the raw backend
        // copied from the GBK request.
        assertThat(new String(plain.getResponseBody(), plain.getResponseHeaders().getContentType().getCharset())).isEqualTo(text);
        // The test expects this answer to decode to the original text as well, so its body must
        // arrive as plain GBK bytes even though the request was gzip-encoded.
        EntityExchangeResult<byte[]> inflated = client().post().uri("/demo/raw/gbk").contentType(gbk).header("Content-Encoding", "gzip")
            .bodyValue(zipped.toByteArray()).exchange().expectBody(byte[].class).returnResult();
        assertThat(new String(inflated.getResponseBody(), inflated.getResponseHeaders().getContentType().getCharset())).isEqualTo(text);
    }

    @Test
    void resultChecksReadNumbersAfterTheFirstConditionAndIgnoreContentEncoding() {
        set("ESB-RESULT-CHECK-CONFIG-DEMO_OP", "{\"interfaceCode\":\"DEMO_OP\",\"enable\":\"ON\",\"checkType\":\"DEFAULT\",\"config\":\"["
            + "{\\\"jsonPath\\\":\\\"$.name\\\",\\\"condition\\\":\\\"eq\\\",\\\"value\\\":\\\"x\\\",\\\"operator\\\":\\\"and\\\"},"
            + "{\\\"jsonPath\\\":\\\"$.code\\\",\\\"condition\\\":\\\"eq\\\",\\\"value\\\":\\\"1\\\"}]\",\"responseCode\":\"500\"}");
        // Waits until both conditions are parsed, so none of the requests below runs against a
        // partial config.
        await(() -> {
            ApiResultCheckConfig config = ApiGatewayCache.getResultCheckConfigMap().get("DEMO_OP");
            return config != null && config.getCheckConditions().size() == 2;
        });
        // Both conditions match: name is "x", and the number 1 equals the configured "1", so the
        // gateway answers 500.
        String failed = "{\"name\":\"x\",\"code\":1}";
        client().post().uri("/demo/raw/rc").contentType(MediaType.APPLICATION_JSON).bodyValue(failed).exchange().expectStatus().isEqualTo(500);
        // An identity Content-Encoding is expected not to stop the check from running.
        client().post().uri("/demo/raw/rc").contentType(MediaType.APPLICATION_JSON).header("Content-Encoding", "identity").bodyValue(failed)
            .exchange().expectStatus().isEqualTo(500);
        // code 2 fails the second condition, and since the two are joined by "and", the answer
        // stays 200.
        client().post().uri("/demo/raw/rc").contentType(MediaType.APPLICATION_JSON).bodyValue("{\"name\":\"x\",\"code\":2}").exchange()
            .expectStatus().isOk();
    }
}
