/*
 * Checks the gateway's management side: monitor endpoints and the collector files and alarms they
 * produce, MD5 validation of cached values, proto files kept in step with Redis keys, and the
 * extra HTTP and HTTPS ports from the gateway-ports key. Alarm configuration and new proto keys go
 * in through set(), and the tests then poll with await() for the file or alert the gateway
 * produces. The proto and port checks rely on keys and a key store that the base class prepares
 * before the gateway starts.
 */
package com.peldelia.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.DigestUtils;

import reactor.netty.http.client.HttpClient;

/**
 * Job 12 (monitor), job 15 (cache validation), job 17 (proto files) and job 18 (extra ports and
 * TLS).
 */
class OperationsTest extends GatewayTestBase {

    @Test
    void monitorAnswersAndCollectorsWriteAndAlarm() throws IOException {
        // The CPU answer is expected as six fields separated by "|".
        client().post().uri("/monitor/cpuInfo").exchange().expectStatus().isOk().expectBody(String.class)
            .value(text -> assertThat(text.split("\\|")).hasSize(6));
        // serverId is expected to be "gw-test", the name in the gateway-info key.
        client().post().uri("/monitor/serverSendToES").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.serverId").isEqualTo("gw-test").jsonPath("$.totalMemory").isNumber();
        await(() -> new File("target/logstore/systemResource.log").exists() && new File("target/logstore/systemThread.log").exists());

        set("ESB-ALARM-CONFIG-RESOURCE_ALARM1", "{\"id\":\"1\",\"enable\":\"ON\",\"alarmConfig\":{\"cpuAlarm\":true,"
            + "\"cpuThreshold\":-1,\"memoryAlarm\":true,\"memoryThreshold\":-1}}");
        set("ESB-ALARM-RELATION-RESOURCE_ALARM" + CODE, "{\"alarmType\":\"RESOURCE_ALARM\",\"alarmId\":\"1\"}");
        // The management server only records the alert once the collector has run with the
        // relation in place.
        await(() -> ALERTS.stream().anyMatch(a -> a.contains("\"resourceAlarmType\":\"Memory\"")));

        try {
            client().post().uri("/monitor/sync/server/info").contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"serverIp\":\"127.0.0.1\",\"serverPort\":\"6201\",\"serverName\":\"gw-b\",\"serverGroupId\":\"g2\"}")
                .exchange().expectStatus().isOk();
            // The sync endpoint is expected to write a file named "info" in the working directory.
            assertThat(new String(Files.readAllBytes(Paths.get("info")), StandardCharsets.UTF_8)).contains("serverName=gw-b");
        } finally {
            // Removed in finally, so a failed assertion does not leave the file behind for later
            // runs.
            Files.deleteIfExists(Paths.get("info"));
        }
    }

    @Test
    void cacheValidationComparesTheMd5OfTheCachedValue() {
        String key = "gtw[" + CODE + "].route.id[demo].route";
        // Hashes the value exactly as it is stored, which is the value the gateway is expected to
        // compare with its cached copy.
        String md5 = DigestUtils.md5DigestAsHex(redis.opsForValue().get(key).getBytes());
        client().post().uri("/api/gatewayCache/cacheValidation").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"cacheType\":\"CACHE_ROUTE\",\"key\":\"" + key + "\",\"md5\":\"" + md5 + "\"}")
            .exchange().expectBody(String.class).isEqualTo("true");
        // A wrong digest is expected to return false.
        client().post().uri("/api/gatewayCache/cacheValidation").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"cacheType\":\"CACHE_ROUTE\",\"key\":\"" + key + "\",\"md5\":\"0\"}")
            .exchange().expectBody(String.class).isEqualTo("false");
    }

    @Test
    void protoKeysWriteAndDeleteFiles() {
        // Written from the key that the base class set before the gateway started.
        assertThat(new File("proto/start.proto")).exists();
        String key = "gtw[" + CODE + "].grpc-plugin$live.proto";
        set(key, java.util.Base64.getEncoder().encodeToString("syntax = \"proto3\";".getBytes()));
        await(() -> new File("proto/live.proto").exists());
        // Deleted at once, so the test can check that the gateway removes the file.
        redis.delete(key);
        await(() -> !new File("proto/live.proto").exists());
    }

    @Test
    void extraPortsServeAndTheHttpsOneUsesTls() throws IOException {
        // Plain HTTP on the extra port. The health endpoint is expected to answer "6".
        WebTestClient.bindToServer().baseUrl("http://127.0.0.1:" + EXTRA_HTTP_PORT).build().post()
            .uri("/api/plugins/healthyTest").contentType(MediaType.APPLICATION_JSON).exchange().expectBody(String.class).isEqualTo("6");
        // The key store is a self-signed one made by keytool, so this client accepts any
        // certificate.
        SslContext trustAll = SslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE).build();
        HttpClient tls = HttpClient.create().secure(spec -> spec.sslContext(trustAll));
        // the second HTTPS port finds the same key store as the first
        for (int httpsPort : new int[] {EXTRA_HTTPS_PORT, EXTRA_HTTPS_PORT_2}) {
            WebTestClient.bindToServer(new ReactorClientHttpConnector(tls)).baseUrl("https://127.0.0.1:" + httpsPort).build()
                .post().uri("/api/plugins/healthyTest").contentType(MediaType.APPLICATION_JSON).exchange().expectBody(String.class).isEqualTo("6");
        }
    }

    @Test
    void aProtoFileMissingLocallyIsRestoredFromRedis() throws IOException {
        set("gtw[" + CODE + "].grpc-plugin$kept.proto", java.util.Base64.getEncoder().encodeToString("syntax = \"proto3\";".getBytes()));
        await(() -> new File("proto/kept.proto").exists());
        Files.delete(Paths.get("proto/kept.proto"));
        // With the file gone, the check is expected to write it again from the matching Redis key.
        com.peldelia.gateway.util.ProtoFileUtils.checkProtoFile("file:proto/kept.proto");
        assertThat(new File("proto/kept.proto")).exists();
    }
}
