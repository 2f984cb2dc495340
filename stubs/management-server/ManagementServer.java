// Stand-in for the management server that core/exception/ExceptionNotification (a Feign client on
// gateway.exception.notification.path) posts alerts to. Not part of the gateway jar.
// Run: java stubs/management-server/ManagementServer.java [port] [file]
// (defaults: 18080 and stubs/management-server/alerts.log). Binds 127.0.0.1. Every POST under /api/esb
// (e.g. /api/esb/gateway/alertJudgment/sendAlertExceptionMessage, /api/esb/monitor/alarm/send-alarm-message)
// is printed and appended to the file as one line, and answered 200 with a small JSON body.
// Anything else is answered 404 (other paths) or 405 (other methods).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

public class ManagementServer {

    private static Path file;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        file = Paths.get(args.length > 1 ? args[1] : "stubs/management-server/alerts.log").toAbsolutePath();
        Files.createDirectories(file.getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ManagementServer::handle);
        server.start();
        System.out.println("management server stand-in on http://127.0.0.1:" + port + ", alerts to " + file);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!path.equals("/api/esb") && !path.startsWith("/api/esb/")) {
                reply(ex, 404, "{\"code\":404,\"message\":\"not found\"}");
                return;
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                reply(ex, 405, "{\"code\":405,\"message\":\"method not allowed\"}");
                return;
            }
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String line = LocalDateTime.now() + " POST " + path + " " + body.replaceAll("[\\r\\n]+", " ");
            System.out.println(line);
            synchronized (ManagementServer.class) {
                Files.write(file, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            reply(ex, 200, "{\"code\":200,\"success\":true,\"message\":\"ok\"}");
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
