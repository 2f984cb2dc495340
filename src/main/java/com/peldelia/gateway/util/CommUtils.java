/*
 * Static helpers for gateway request handling: path trimming and prefix stripping, reading request
 * and response bodies from DataBuffers as text, and mapping method codes to method names.
 */
package com.peldelia.gateway.util;

import com.peldelia.gateway.common.GatewayStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;

public class CommUtils {

    /**
     * 去除最后一个分割符
     */
    public static String removeLastSlash(final String path) {
        // The lookahead matches only a "/" that has no later "/", so only the last slash is
        // removed. For example, "/api/user/" gives "/api/user", and "/a/b" gives "/ab".
        return path.replaceFirst("(?s)/(?!.*?/)", "");
    }


    /**
     * 比对两个集合
     */
    public static String getDifference(List<String> list, List<String> addList) {
        // Works as a multiset difference. Counts start at the number of times each segment appears
        // in list and drop by one for each appearance in addList. Segments that still have a
        // positive count are then emitted in list order, each prefixed with "/".
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String e : list) {
            final Integer count = counts.getOrDefault(e, 0);
            counts.put(e, count + 1);
        }
        for (String e : addList) {
            final Integer count = counts.getOrDefault(e, 0);
            counts.put(e, count - 1);
        }

        StringBuilder sb = new StringBuilder();

        for (String e : list) {
            final Integer count = counts.get(e);
            // Every e here comes from list, so its count is never null. Decrementing after each
            // emit limits how often a segment can repeat to its remaining count.
            if (count > 0) {
                counts.put(e, count - 1);
                sb.append("/").append(e);
            }
        }

        return sb.toString();
    }


    /**
     * 将 from 和 to 以 / 分割后获取 差集
     */
    public static String getStripPrefix(final String fromOld, final String toNew) {
        // /xxx/** -> /xxx
        if ((toNew.isEmpty()) || (fromOld.equals(toNew))) return fromOld;
        return getDifference(Arrays.asList(fromOld.split("/")), Arrays.asList(toNew.split("/")));
    }

    /**
     * 获取请求内容
     */
    public static String getBodyContent(ServerWebExchange exchange) {
        final Flux<DataBuffer> body = exchange.getRequest().getBody();
        final AtomicReference<String> content = new AtomicReference<>();
        // Only returns a value if the body publishes synchronously; otherwise null. The buffers are
        // joined first, so a body in several chunks is returned whole.
        DataBufferUtils.join(body).subscribe(buffer -> {
            // The bytes are decoded into a new CharBuffer before the buffer is released, so the
            // text does not depend on memory that release may recycle.
            final CharBuffer charBuffer = StandardCharsets.UTF_8.decode(buffer.asByteBuffer());
            DataBufferUtils.release(buffer);
            content.set(charBuffer.toString());
        });
        return content.get();
    }


    /**
     * Copies every character except the five ASCII whitespace characters into a new array of the
     * same length. For example, "a b\tc" becomes "abc".
     */
    private static String removeWhitespaceManually(String input) {
        final char[] src = input.toCharArray();
        char[] dest = new char[src.length];
        int destPos = 0;
        for (final char c : src) {
            if (!isWhitespace(c)) {
                dest[destPos++] = c;
            }
        }
        return new String(dest, 0, destPos);
    }

    private static boolean isWhitespace(final char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * 获取响应内容
     */
    public static String getResponseContent(List<? extends DataBuffer> dataBuffers, Charset charset) {
        // A null or empty buffer list returns null instead of an empty string.
        if (CollectionUtils.isEmpty(dataBuffers)) {
            return null;
        }
        // All bytes are collected first and decoded once. This way a multi-byte character split
        // across two buffers is still decoded correctly.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        dataBuffers.forEach(dataBuffer -> {
            byte[] bytes = new byte[dataBuffer.readableByteCount()];
            dataBuffer.read(bytes);
            // Each buffer is released once its bytes are copied out.
            DataBufferUtils.release(dataBuffer);
            try {
                outputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        return new String(outputStream.toByteArray(), charset);
    }

    /**
     * 获取路由请求方式
     *
     * @param methodCode 请求方式 code
     * @return 请求方式 method
     */
    public static String getMethodByCode(String methodCode) {
        // A null or unrecognized code returns an empty string.
        String method = "";
        if (GatewayStatus.METHOD_GET.getCode().equals(methodCode)) {
            method = GatewayStatus.METHOD_GET.getMessage();
        } else if (GatewayStatus.METHOD_DELETE.getCode().equals(methodCode)) {
            method = GatewayStatus.METHOD_DELETE.getMessage();
        } else if (GatewayStatus.METHOD_POST.getCode().equals(methodCode)) {
            method = GatewayStatus.METHOD_POST.getMessage();
        } else if (GatewayStatus.METHOD_PUT.getCode().equals(methodCode)) {
            method = GatewayStatus.METHOD_PUT.getMessage();
        }
        return method;
    }
}
