/*
 * Rewrites the password value in configuration files. The YAML variants load the file into nested
 * maps through YmlUtils and replace the password only when the full key path (elasticsearch,
 * spring.redis, spring.datasource or spring.datasource.druid) already exists, then write the whole
 * map back. The properties variants rewrite lines that start with the dotted key.
 */
package com.peldelia.gateway.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 工具类, 替换配置文件中的密码
 */
public class CustomEncryptPasswordUtil {

    private static final String SPRING = "spring";

    private static final String DATASOURCE = "datasource";

    private static final String PW = "password";

    private static final String DRUID = "druid";

    private static final String REDIS = "redis";

    private static final String ELASTICSEARCH = "elasticsearch";



    /**
     * 给 ES yml 替换密码
     */
    public static void encryptESYaml(String address, String newPassword) {

        Map<String, Object> ymlMap = YmlUtils.getYmlMap(address);
        ymlMap = YmlUtils.initMap(ymlMap);

        // Each level is checked with containsKey before it is cast. A missing level leaves the map
        // unchanged, but it is still written back to the file.
        if (ymlMap.containsKey(ELASTICSEARCH)){ //如果 需要加密的头为 elasticsearch
            // The cast needs the nested node to be a map; any other value at this key throws
            // ClassCastException.
            Map<String, Object> elasticsearch = (LinkedHashMap) ymlMap.get(ELASTICSEARCH);
            if (elasticsearch.containsKey(PW)) {
                elasticsearch.put(PW, newPassword);
            }
        }

        // A failed write is printed and not rethrown, so the caller gets no signal that the file
        // was left unchanged.
        try {
            YmlUtils.addIntoYaml(address, ymlMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 给 redis yml 替换密码
     */
    public static void encryptRedisYaml(String address, String newPassword) {

        Map<String, Object> ymlMap = YmlUtils.getYmlMap(address);
        ymlMap = YmlUtils.initMap(ymlMap);

        if (ymlMap.containsKey(SPRING)){ //如果 需要加密的头为 spring
            Map<String, Object> spring = (LinkedHashMap) ymlMap.get(SPRING);
            if (spring.containsKey(REDIS)) {
                Map<String,Object> redis = (LinkedHashMap) spring.get(REDIS);
                if (redis.containsKey(PW)){
                    redis.put(PW, newPassword);
                }
            }
        }

        try {
            YmlUtils.addIntoYaml(address, ymlMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 给 datasource yml 替换密码
     */
    public static void encryptYaml(String address, String newPassword) {

        Map<String, Object> ymlMap = YmlUtils.getYmlMap(address);
        ymlMap = YmlUtils.initMap(ymlMap);

        if (ymlMap.containsKey(SPRING)){ //如果 需要加密的头为 spring
            Map<String, Object> spring = (LinkedHashMap) ymlMap.get(SPRING);
            if (spring.containsKey(DATASOURCE)) {
                Map<String,Object> datasource = (LinkedHashMap) spring.get(DATASOURCE);
                if (datasource.containsKey(PW)){
                    datasource.put(PW, newPassword);
                }
            }
        }

        try {
            YmlUtils.addIntoYaml(address, ymlMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * 给 druid yml 替换密码
     */
    public static void encryptDruidYaml(String address, String newPassword) {

        Map<String, Object> ymlMap = YmlUtils.getYmlMap(address);
        ymlMap = YmlUtils.initMap(ymlMap);

        if (ymlMap.containsKey(SPRING)){ //如果 需要加密的头为 spring
            Map<String, Object> spring = (LinkedHashMap) ymlMap.get(SPRING);
            if (spring.containsKey(DATASOURCE)) {
                Map<String,Object> datasource = (LinkedHashMap) spring.get(DATASOURCE);
                // The druid password sits one level deeper than the plain datasource password
                // handled by encryptYaml.
                if (datasource.containsKey(DRUID)){
                    Map<String,Object> druid = (LinkedHashMap) datasource.get(DRUID);
                    if (druid.containsKey(PW)){
                        druid.put(PW, newPassword);
                    }
                }
            }
        }

        try {
            YmlUtils.addIntoYaml(address, ymlMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void encryptRedis(String pathRedis, String newPassword) {
        // Uses the properties-file path below, not YAML: the key is matched as a dotted prefix of
        // each line.
        encryptFile(pathRedis,"spring.redis.password",newPassword);
    }

    public static void encryptES(String pathES, String newPassword) {
        encryptFile(pathES,"elasticsearch.password",newPassword);
    }


    /**
     * 属性文件写入数据
     * @param path 文件路径
     * @param key 关键字
     * @param password 关键字对应的值
     */
    private static void encryptFile(String path,String key,String password){
        List<String> outputLine = new ArrayList<>(); //存储文件的所有行
        // The whole file is read into memory before any writing, because opening the FileWriter
        // below empties the file.
        try(BufferedReader bufferedReader = new BufferedReader(new FileReader(path))) {
            String line = null; //原始 行
            while ((line = bufferedReader.readLine()) != null) {
                // Any line that begins with the key is rebuilt as the text before its first "=",
                // then "=", then the new value. For example, "spring.redis.password=abc" becomes
                // "spring.redis.password=NEW", and a line with no "=" gets "=NEW" appended.
                if (line.startsWith(key)) {
                    String[] split = line.split("=");
                    line =split[0] +"="+password; //直接替换
                }
                outputLine.add(line);
            }
        } catch (IOException e) {
            // Unlike the YAML methods, read and write failures here are rethrown to the caller as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }

        try(BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(path)))) {
            Iterator<String> iterator = outputLine.iterator();
            while (iterator.hasNext()) {
                bufferedWriter.write(iterator.next());
                // Line separators are written only between lines, so the rewritten file has no
                // trailing newline. The separator used is the platform's own, whatever the file
                // had before.
                if (iterator.hasNext()){
                    bufferedWriter.newLine();
                }
            }
            bufferedWriter.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }
}
