/*
 * Wraps one shared Jackson ObjectMapper for writing objects and reading one object or a list of a
 * given class; checked Jackson errors leave as unchecked exceptions.
 */
package com.peldelia.gateway.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * JSON转换工具：空输入得到null，无法解析的输入抛出IllegalArgumentException。
 */
public class JsonUtils {

    /**
     * Unknown JSON properties are ignored, so stored values with extra fields still parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T toObject(String json, Class<T> clazz) {
        // Null, empty and whitespace-only input all give null.
        if (!StringUtils.hasText(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> List<T> toObjectList(String json, Class<T> clazz) {
        if (!StringUtils.hasText(json)) {
            return null;
        }
        try {
            // The element class is erased at runtime, so the List type is built explicitly;
            // [{...},{...}] becomes a list of clazz instances.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
