// Stand-in for the maker's log store library (no published source used): instead of Elasticsearch
// it appends each record as one JSON line to <esb.log.store.path>/<index>.log, and writes big
// bodies (payloads) as files under the record's dirPath. Off unless esb.log.store.enable=true.
package com.peldelia.esb.server.elasticsearch.log;

import com.alibaba.fastjson2.JSON;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultOutboundInterceptorPloayLog;
import com.peldelia.esb.server.elasticsearch.log.model.DefaultTransportInterceptorPloayLog;
import com.peldelia.esb.server.elasticsearch.log.writer.InterceptorLogWriterFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ElasticSearchLogWriter {

    public static final String DEFAULT_PATH = "logstore";

    private static final Logger LOG = LoggerFactory.getLogger(ElasticSearchLogWriter.class);

    private final boolean enable;
    private final Path storeDir;

    public ElasticSearchLogWriter(@Value("${esb.log.store.enable:false}") boolean enable,
                                  @Value("${esb.log.store.path:" + DEFAULT_PATH + "}") String path) {
        this.enable = enable;
        this.storeDir = Paths.get(path == null || path.trim().isEmpty() ? DEFAULT_PATH : path.trim());
        InterceptorLogWriterFactory.register(this);
    }

    public boolean isEnable() {
        return enable;
    }

    /** Writes to the index named after the record's class (e.g. AccessLog -> accessLog). */
    public void write(Object record) {
        if (record == null) {
            return;
        }
        String name = record.getClass().getSimpleName();
        write(Character.toLowerCase(name.charAt(0)) + name.substring(1), record);
    }

    /** Appends the record as one JSON line to <path>/<index>.log; does nothing when disabled. */
    public void write(String index, Object record) {
        if (!enable || record == null) {
            return;
        }
        String safeIndex = safeName(index == null ? "default" : index);
        String line = JSON.toJSONString(record) + System.lineSeparator();
        try {
            append(storeDir.resolve(safeIndex + ".log"), line);
        } catch (IOException | RuntimeException e) {
            LOG.warn("log store: cannot write a {} record: {}", safeIndex, e.toString());
        }
    }

    public void writeRequestPloay(DefaultTransportInterceptorPloayLog log) {
        if (log != null) {
            writePayload(log.getDirPath(), "request", log.getRequestId(), log.getCid(), log.getPayload());
        }
    }

    public void writeResponsePloay(DefaultOutboundInterceptorPloayLog log) {
        if (log != null) {
            writePayload(log.getDirPath(), "response", log.getRequestId(), log.getCid(), log.getPayload());
        }
    }

    /** Writes a big body to <dirPath>/<time>_<requestId>_<kind>.txt. */
    private void writePayload(String dirPath, String kind, String requestId, String cid, String payload) {
        if (!enable || dirPath == null || dirPath.trim().isEmpty()) {
            return;
        }
        String id = requestId != null && !requestId.isEmpty() ? requestId
                : cid != null && !cid.isEmpty() ? cid : UUID.randomUUID().toString();
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        Path file = Paths.get(dirPath.trim()).resolve(time + "_" + safeName(id) + "_" + kind + ".txt");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, (payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            LOG.warn("log store: cannot write a {} payload under {}: {}", kind, dirPath, e.toString());
        }
    }

    private synchronized void append(Path file, String line) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Keeps a name usable as a single file name (no separators or "..") . */
    private static String safeName(String name) {
        String s = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.replace("..", "_");
    }
}
