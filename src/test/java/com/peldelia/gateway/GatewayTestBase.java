/*
 * Starts one local HTTP server in a static block and writes the console's Redis keys, both before
 * any Spring context exists. Once it is up, the gateway under test reads those keys, sends routed
 * requests to that server, and posts alerts back to it. The @DynamicPropertySource method and
 * backendUrl() both rely on BACKEND having been started by that static block. Subclasses drive
 * requests through client(), change configuration with set(), and poll with await(), because the
 * gateway learns of key changes asynchronously. Keys written through set() or written() are
 * deleted after each test, but keys written straight through the template stay for later tests.
 */
package com.peldelia.gateway;

import com.sun.net.httpserver.HttpServer;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The gateway started against the Redis on 127.0.0.1:6379 (keyspace notifications on), with one
 * local server that is both the routes' backend (echoes the request as JSON; a path holding
 * /status/NNN answers NNN, one holding /attach/ is a download, one holding /raw/ answers the request's
 * body with its Content-Type and Content-Encoding) and the management server (records
 * what is posted under /api/esb). Before the start the console's keys are written: the route
 * "demo" (/demo/** with OperationCode DEMO_OP), the global log setting, the gateway info, three
 * extra ports (one HTTP, two HTTPS) and a proto file. Keys written through {@link #set} are deleted
 * after each test.
 */
@SpringBootTest(classes = GatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class GatewayTestBase {

    protected static final HttpServer BACKEND;

    protected static final String CODE = "api-gateway";

    /**
     * Chosen once, when the class loads, and written into the gateway-ports key, so the tests and
     * the gateway agree on the same numbers.
     */
    protected static final int EXTRA_HTTP_PORT = freePort();

    protected static final int EXTRA_HTTPS_PORT = freePort();

    protected static final int EXTRA_HTTPS_PORT_2 = freePort();

    /** Bodies posted to the management server. */
    protected static final List<String> ALERTS = new CopyOnWriteArrayList<>();

    static {
        try {
            // The server is built inside the static block so that its checked IOException can be
            // turned into an unchecked error.
            BACKEND = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        BACKEND.createContext("/", exchange -> {
            // The body is read in full before anything else, because /raw/ paths send these exact
            // bytes back.
            byte[] in = exchange.getRequestBody().readAllBytes();
            String body = new String(in, StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().toString();
            // Only management-server paths are recorded, and each entry is the URI and body joined
            // by one space, which is what the tests match with startsWith and contains.
            if (path.startsWith("/api/esb/")) {
                ALERTS.add(path + " " + body);
            }
            // The status is read as the three characters after the last "/status/". For
            // "/demo/attach/status/500", lastIndexOf gives the slash's index, +8 skips "/status/",
            // and +11 ends after "500". Paths without the marker answer 200.
            int status = path.contains("/status/") ? Integer.parseInt(path.substring(path.lastIndexOf("/status/") + 8, path.lastIndexOf("/status/") + 11)) : 200;
            boolean raw = path.contains("/raw/");
            // Double quotes in the echoed body become single quotes, so the JSON built here stays
            // parseable.
            byte[] out = raw ? in : ("{\"path\":\"" + path + "\",\"method\":\"" + exchange.getRequestMethod() + "\",\"operationCode\":\""
                + exchange.getRequestHeaders().getFirst("OperationCode") + "\",\"body\":\"" + body.replace("\"", "'") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
            // A raw answer repeats the request's Content-Type, so tests can read the charset the
            // client sent back from the answer.
            exchange.getResponseHeaders().add("Content-Type", raw ? exchange.getRequestHeaders().getFirst("Content-Type") : "application/json");
            // Content-Encoding is copied only when the request carried it, so a gzip request body
            // comes back labelled as gzip.
            if (raw && exchange.getRequestHeaders().containsKey("Content-Encoding")) {
                exchange.getResponseHeaders().add("Content-Encoding", exchange.getRequestHeaders().getFirst("Content-Encoding"));
            }
            if (path.contains("/attach/")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=a.json");
            }
            // The length passed here is the exact byte count of out, which is then written in full
            // before the exchange closes.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        BACKEND.start();
        writeStartKeys();
    }

    private static void writeStartKeys() {
        // The path is relative to the working directory, and the key store is generated only when
        // it is missing, so repeated runs reuse it.
        File keystore = new File("keystore/gw-test.p12");
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            // Uses the keytool of the JVM that runs the tests, so no separate tool needs to be on
            // the PATH.
            run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gw", "-keyalg", "RSA",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-dname", "CN=localhost");
        }
        RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
        try {
            RedisCommands<String, String> r = client.connect().sync();
            // Route keys follow the pattern gtw[CODE].route.id[ID].route. Tests that add routes
            // write keys of the same shape.
            r.set("gtw[" + CODE + "].route.id[demo].route", route("demo", "ENABLED", "/demo/**", backendUrl()));
            r.hset("esb:interface:prefix:code:mapping-path", "/demo/**", "DEMO_OP");
            r.set("gateway-token-validate-setting", "false");
            // bodyRecordPath is the folder that LogAndErrorTest checks for bodies too large to log
            // inline.
            r.set("gtw[esb-global].gateway-log-setting",
                "{\"stauts\":\"1\",\"bodySize\":1,\"bodyRecordPath\":\"target/logstore/body\",\"traceMessage\":\"1\"}");
            r.set("gtw[" + CODE + "].gateway-info", "{\"id\":\"g1\",\"name\":\"gw-test\",\"status\":\"0\"}");
            r.set("gtw[" + CODE + "].gateway-ports", "[{\"gatewayPort\":\"" + EXTRA_HTTP_PORT + "\",\"typeCode\":\"HTTP\"},"
                + "{\"gatewayPort\":\"" + EXTRA_HTTPS_PORT + "\",\"typeCode\":\"HTTPS\"},"
                + "{\"gatewayPort\":\"" + EXTRA_HTTPS_PORT_2 + "\",\"typeCode\":\"HTTPS\"}]");
            // The key store is named by file name only. Both HTTPS ports are expected to find this
            // same file.
            r.set("gtw[" + CODE + "].gateway-credential", "{\"name\":\"c1\",\"status\":\"0\",\"sslConfig\":{\"keyStore\":\"gw-test.p12\","
                + "\"keyStorePassword\":\"changeit\",\"keyStoreType\":\"PKCS12\",\"keyAlias\":\"gw\"}}");
            // The value is Base64 text, and the part of the key after "$" is the file name
            // OperationsTest expects under proto/.
            r.set("gtw[" + CODE + "].grpc-plugin$start.proto", java.util.Base64.getEncoder().encodeToString("syntax = \"proto3\";".getBytes()));
        } finally {
            // Called in finally, so the client is released even when one of the writes fails.
            client.shutdown();
        }
    }

    /** A route as the console stores it: ruleJson holds the RouteDefinition. */
    protected static String route(String id, String state, String path, String uri) {
        // Builds a RouteDefinition with one Path predicate and an empty filter list. "[]" appears
        // only as that filter list, which lets callers swap it for real filters with a plain
        // replace.
        String rule = "{\"id\":\"" + id + "\",\"uri\":\"" + uri + "\",\"predicates\":[{\"name\":\"Path\",\"args\":{\"pattern\":\""
            + path + "\"}}],\"filters\":[]}";
        // Quotes inside the rule are escaped so ruleJson is one JSON string. For id "demo", the
        // value starts with {\"id\":\"demo\".
        return "{\"id\":\"" + id + "\",\"gatewayCode\":\"" + CODE + "\",\"systemCode\":\"SYS1\",\"state\":\"" + state
            + "\",\"order\":0,\"ruleJson\":\"" + rule.replace("\"", "\\\"") + "\"}";
    }

    protected static int freePort() {
        // Binding to port 0 makes the OS choose a port. The socket closes when the try block ends,
        // so the port is free again when it is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void run(String... command) {
        try {
            // inheritIO sends the child's output to the test console, and waitFor blocks until the
            // process ends.
            new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Alerts are sent to the backend, where they are recorded in ALERTS.
        registry.add("gateway.exception.notification.path", () -> backendUrl());
        // Matches the target/logstore paths that the tests read the logs from.
        registry.add("esb.log.store.path", () -> "target/logstore");
        registry.add("esb.collector.global.intervalTime", () -> "500");
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected StringRedisTemplate redis;

    /**
     * Per-instance list of keys to delete after the test. It is a copy-on-write list, so it can be
     * added to from any thread.
     */
    private final List<String> written = new CopyOnWriteArrayList<>();

    protected static String backendUrl() {
        return "http://127.0.0.1:" + BACKEND.getAddress().getPort();
    }

    protected WebTestClient client() {
        // A size limit of -1 lifts the in-memory buffer cap, so large bodies such as log downloads
        // can be read whole.
        return WebTestClient.bindToServer().baseUrl("http://127.0.0.1:" + port).responseTimeout(Duration.ofSeconds(20))
            .codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(-1)).build();
    }

    /** Writes a key as the console does; the gateway hears of it through the key notifications. */
    protected void set(String key, String value) {
        // The key is recorded before the write, so it is scheduled for deletion even if the write
        // fails.
        written(key);
        redis.opsForValue().set(key, value);
    }

    /** Marks a key to delete after the test. */
    protected void written(String key) {
        written.add(key);
    }

    @AfterEach
    void deleteWrittenKeys() {
        // Deleting a key also sends a notification, so the gateway drops the matching
        // configuration before the next test runs.
        written.forEach(redis::delete);
        written.clear();
    }

    /** Waits until the condition holds, as key notifications reach the gateway asynchronously. */
    protected static void await(Supplier<Boolean> condition) {
        // Polls every 50 ms for up to 10 s. Boolean.TRUE.equals treats a null answer the same as
        // false.
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(condition.get())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends early, without an assertion.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
