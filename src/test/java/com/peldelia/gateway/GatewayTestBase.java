package com.peldelia.gateway;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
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
 * local server that is both the routes' backend (echoes the request as JSON; a path ending in
 * /status/NNN answers NNN) and the management server (records what is posted under /api/esb).
 * Keys written through {@link #set} are deleted after each test.
 */
@SpringBootTest(classes = GatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class GatewayTestBase {

    protected static final HttpServer BACKEND;

    /** Bodies posted to the management server. */
    protected static final List<String> ALERTS = new CopyOnWriteArrayList<>();

    static {
        try {
            BACKEND = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        BACKEND.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().toString();
            if (path.startsWith("/api/esb/")) {
                ALERTS.add(path + " " + body);
            }
            int status = path.contains("/status/") ? Integer.parseInt(path.substring(path.lastIndexOf("/status/") + 8, path.lastIndexOf("/status/") + 11)) : 200;
            byte[] out = ("{\"path\":\"" + path + "\",\"method\":\"" + exchange.getRequestMethod() + "\",\"operationCode\":\""
                + exchange.getRequestHeaders().getFirst("OperationCode") + "\",\"body\":\"" + body.replace("\"", "'") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        BACKEND.start();
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("gateway.exception.notification.path", () -> backendUrl());
        registry.add("esb.log.store.path", () -> "target/logstore");
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected StringRedisTemplate redis;

    private final List<String> written = new CopyOnWriteArrayList<>();

    protected static String backendUrl() {
        return "http://127.0.0.1:" + BACKEND.getAddress().getPort();
    }

    protected WebTestClient client() {
        return WebTestClient.bindToServer().baseUrl("http://127.0.0.1:" + port).responseTimeout(Duration.ofSeconds(20)).build();
    }

    /** Writes a key as the console does; the gateway hears of it through the key notifications. */
    protected void set(String key, String value) {
        written.add(key);
        redis.opsForValue().set(key, value);
    }

    @AfterEach
    void deleteWrittenKeys() {
        written.forEach(redis::delete);
        written.clear();
    }

    /** Waits until the condition holds, as key notifications reach the gateway asynchronously. */
    protected static void await(Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(condition.get())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
