/*
 * Loads a yml file into maps, reshapes dotted keys into nested maps, and writes a map back in
 * block style; read errors become an empty map, write errors reach the caller.
 */
package com.peldelia.gateway.util;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * 读写yml文件。
 */
public class YmlUtils {

    private YmlUtils() {
    }

    /**
     * Reads the file into nested maps; a missing or empty file gives an empty map.
     */
    public static Map<String, Object> getYmlMap(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // load returns null for an empty document, turned into an empty map below.
            Map<String, Object> map = new Yaml().load(in);
            return map == null ? new LinkedHashMap<>() : map;
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Splits dotted keys such as "spring.redis.password" into nested maps, so that each level
     * can be looked up by its own name.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> initMap(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Nested maps are reshaped first, so dotted keys are split at every depth.
            Object value = entry.getValue() instanceof Map ? initMap((Map<String, Object>) entry.getValue()) : entry.getValue();
            // String.valueOf allows non-string YAML keys such as numbers.
            String[] names = String.valueOf(entry.getKey()).split("\\.");
            Map<String, Object> level = result;
            for (int i = 0; i < names.length - 1; i++) {
                // Missing levels are created on the way: spring.redis.password = x ends as
                // {spring: {redis: {password: x}}}.
                level = (Map<String, Object>) level.computeIfAbsent(names[i], k -> new LinkedHashMap<String, Object>());
            }
            Object old = level.get(names[names.length - 1]);
            // When old and new values are both maps they are merged, so two dotted keys under one
            // parent combine; otherwise the later entry wins.
            if (old instanceof Map && value instanceof Map) {
                ((Map<String, Object>) old).putAll((Map<String, Object>) value);
            } else {
                level.put(names[names.length - 1], value);
            }
        }
        return result;
    }

    public static void addIntoYaml(String path, Map<String, Object> map) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // FileWriter truncates the file, so the map replaces the whole content rather than being
        // added to it.
        try (Writer writer = new FileWriter(path)) {
            new Yaml(options).dump(map, writer);
        }
    }
}
