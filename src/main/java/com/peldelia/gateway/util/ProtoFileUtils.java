/*
 * Manages a local directory of gRPC .proto files and the descriptor sets built from them, with
 * Redis holding a backing copy. The base directory comes from the grpc.base.proto.path property at
 * class load, defaulting to ./proto/ under the working directory, and is created then and again
 * whenever a write finds it missing. Files arrive by upload or by decoding Base64 values stored in
 * Redis under a generated key prefix; a successful upload then runs protoc to write a matching .pb
 * descriptor set beside it. Every write, delete and protoc call first passes the name through
 * isInBaseDir. initBeans must run before any Redis-backed method, since those use the two static
 * beans it sets.
 */
package com.peldelia.gateway.util;

import cn.hutool.core.io.FileUtil;

import com.peldelia.gateway.common.util.ApplicationBeanUtils;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.multipart.FilePart;

public final class ProtoFileUtils {


    private static final Logger LOGGER = LoggerFactory.getLogger(ProtoFileUtils.class);

    private static final String HOME_DIR = "user.dir";

    private static final String SEPARATOR = File.separator;

    /**
     * properties 配置读取基础路径
     */
    private static final String KEY = "grpc.base.proto.path";

    /**
     * With String.matches the whole file name must match, so this accepts names whose last five
     * characters are "proto" after at least one other character; the pb pattern works the same way
     * for "pb".
     */
    private static final String REGEX_PROTO = "^.*.proto";

    private static final String REGEX_PB = "^.*.pb";

    private static final String PROTO = ".proto";

    private static final String PB = ".pb";

    /**
     * Relative default, resolved against the JVM working directory; it ends with the separator
     * because file names are appended to it by plain concatenation.
     */
    private static String PROTO_PATH = String.format(".%sproto%s", SEPARATOR, SEPARATOR);

    /**
     * Set only by initBeans and null until then, as is the key generator below.
     */
    private static StringRedisTemplate redisTemplate;

    private static RedisKeyGenerator keyGenerator;


    static {
        // Runs once at class load, so the property source behind ApplicationBeanUtils must be
        // ready before this class is first used.
        String basePath = ApplicationBeanUtils.getProperty(KEY);
        if (basePath != null) {
            ProtoFileUtils.PROTO_PATH = formatPath(basePath);
        }

        createBasePath();
    }

    public static void initBeans(StringRedisTemplate redisTemplate, RedisKeyGenerator keyGenerator) {
        ProtoFileUtils.redisTemplate = redisTemplate;
        ProtoFileUtils.keyGenerator = keyGenerator;
    }

    /**
     * 上传供转发的grpc原型文件
     *
     * @param file 原型文件
     * @return 文件路径
     */
    public static String uploadProtoFile(FilePart file) {

        String filename = file.filename();
        if (!filename.endsWith(PROTO)) {
            throw new RuntimeException(String.format("不支持的文件类型:%s", filename));
        }
        // Rejects names that leave the base directory after normalization, such as "../a.proto".
        if (!isInBaseDir(filename)) {
            throw new RuntimeException(String.format("不支持的文件名称:%s", filename));
        }
        File baseDir = new File(PROTO_PATH);
        if (!baseDir.exists()) {
            createBasePath();
        }
        Path filePath = Paths.get(PROTO_PATH + filename);


        // transferTo returns a lazy publisher and subscribe starts the write asynchronously, so
        // the path below is returned before the file is complete, and protoc runs only after the
        // write succeeds; errors from either step do not reach this method's caller.
        file.transferTo(filePath).doOnSuccess(action -> initDescriptorFile(filename)).subscribe();

        return filePath.toString();
    }

    /**
     * Example with base ./proto/: "a.proto" resolves to <cwd>/proto/a.proto and passes,
     * "../a.proto" normalizes to <cwd>/a.proto and fails, and an empty name resolves to the base
     * itself and fails.
     */
    private static boolean isInBaseDir(String filename) {
        Path base = Paths.get(PROTO_PATH).toAbsolutePath().normalize();
        Path target = Paths.get(PROTO_PATH + filename).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Creates the whole directory chain when the path is missing or not writable; an IOException
     * is only printed and the outcome only logged, so callers carry on either way.
     */
    private static void createBasePath() {

        File file = new File(PROTO_PATH);
        String basePath = file.getAbsolutePath();
        if (!file.exists() || !file.canWrite()) {
            try {
                Files.createDirectories(file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file.exists()) {
                LOGGER.debug("存储路径创建成功=========>" + basePath);
            } else {
                LOGGER.debug("存储路径创建失败=========>" + basePath);
            }
        }
    }

    /**
     * Example on Unix: "/data/proto" becomes "/data/proto/", while "/data/proto/" comes back
     * unchanged.
     */
    public static String formatPath(String path) {

        if (!path.endsWith(SEPARATOR)) {
            return path + SEPARATOR;
        }
        return path;
    }

    /**
     * 生成用于描述grpc的descriptor file
     *
     * @param protoFileName proto文件名称
     */
    public static void initDescriptorFile(String protoFileName) {
        //生成的文件名
        String pbFileName = protoFileName.replace(PROTO, PB);
        // replace swaps every ".proto" occurrence, so "a.proto" becomes "a.pb"; both names are
        // checked because protoc writes the second one.
        try {
            if (!isInBaseDir(protoFileName) || !isInBaseDir(pbFileName)) {
                throw new RuntimeException(String.format("不支持的文件名称:%s", protoFileName));
            }
            ProcessBuilder processBuilder = new ProcessBuilder();

            // Built only for the log lines; the process below receives separate arguments instead.
            String command = String.format("protoc --descriptor_set_out=%s%s --proto_path=%s %s", PROTO_PATH, pbFileName, PROTO_PATH, protoFileName);

            LOGGER.info("command:{}", command);

            // The OS name only selects a log message; the same command runs on every platform.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                LOGGER.info("初始化win系统命令,osname:{}", os);
            } else {
                LOGGER.info("初始化linux系统命令,osname:{}", os);
            }
            // arguments go straight to protoc so the file name is never parsed by a shell
            processBuilder.command("protoc", "--descriptor_set_out=" + PROTO_PATH + pbFileName,
                    "--proto_path=" + PROTO_PATH, protoFileName);

            processBuilder.redirectErrorStream(true);
            // protoc runs in the JVM working directory, so the relative PROTO_PATH points at the
            // same directory the Java file APIs use.
            processBuilder.directory(new File(System.getProperty(HOME_DIR)));

            Process process = processBuilder.start();
            // Blocks until protoc exits; output is merged into one stream, read only on failure.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                LOGGER.debug("描述文件：{}成功初始化！", pbFileName);
            }
            if (exitCode != 0) {
                String error = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                LOGGER.debug("命令====>{}执行失败,退出码:{},原因:{}", command, exitCode, error);
                throw new RuntimeException("pb文件生成命令执行失败,原因:" + error);
            }
        } catch (Exception e) {
            // Any failure, including the name check above, is rethrown as one RuntimeException
            // carrying only the caught exception's message.
            e.printStackTrace();
            throw new RuntimeException("pb文件生成失败,原因:" + e.getLocalizedMessage());
        }
    }

    /**
     * 本地创建grpc原型文件
     *
     * @param filename 文件名
     * @param bytes    原型内容
     */
    public static void initProtoFile(String filename, byte[] bytes) {
        if (!isInBaseDir(filename)) {
            throw new RuntimeException("原型文件生成失败");
        }
        File baseDir = new File(PROTO_PATH);
        if (!baseDir.exists()) {
            createBasePath();
        }
        Path filePath = Paths.get(PROTO_PATH + filename);
        String path = filePath.toAbsolutePath().toString();
        // Creates the file if absent; the stream below then truncates it and writes the bytes.
        FileUtil.touch(path);
        try (OutputStream out = Files.newOutputStream(Paths.get(path))) {
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("原型文件生成失败");
        }
    }


    /**
     * 初始化Prot文件,监听器加载路由时，从redis中读取原型文件
     */
    public static void initProtoFile() {
        // Loads every Redis entry under the proto key prefix into the base directory; no matching
        // keys means nothing is written.
        String protoKey = keyGenerator.gatewayGrpcProtoKey();
        String key = protoKey + "*";
        String pattern = PatternUtils.fmt(key);
        Set<String> keys = redisTemplate.keys(pattern);
        // keys can return null as well as an empty set, and both end the load.
        if (Objects.isNull(keys) || keys.size() == 0) {
            return;
        }
        keys.forEach(ProtoFileUtils::initFile);
    }


    /**
     * 初始化单个proto文件
     *
     * @param key file key
     */
    private static void initFile(String key) {
        String protoKey = keyGenerator.gatewayGrpcProtoKey();
        // The stored value must be Base64 text; a key that vanished returns null and decoding it
        // then throws.
        String value = redisTemplate.opsForValue().get(key);
        byte[] bytes = Base64.getDecoder().decode(value);
        // Example: with prefix "p:" the key "p:a.proto" gives "a.proto"; replace removes every
        // occurrence of the prefix, not only the leading one.
        String filename = key.replace(protoKey, "");
        ProtoFileUtils.initProtoFile(filename, bytes);
    }


    /**
     * 检查proto文件是否存在
     *
     * @param protoFile grpc file
     */
    public static void checkProtoFile(String protoFile) {
        // Only the first "file:" is stripped, so "file:/x/a.proto" is checked as "/x/a.proto".
        String filePath = protoFile.replaceFirst("file:", "");
        File proto = new File(filePath);
        if (proto.exists()) {
            return;
        }
        String protoKey = keyGenerator.gatewayGrpcProtoKey();
        // Redis is searched by the bare file name, and initFile writes into the base directory,
        // which can differ from the path just checked.
        String key = protoKey + proto.getName();
        if (Boolean.TRUE.equals(redisTemplate.hasKey(key))) {
            initFile(key);
            return;
        }
        throw new RuntimeException(String.format("proto file:%s not exists!", proto.getPath()));
    }

    /**
     * 检查proto描述文件是否存在
     *
     * @param descriptorFile grpc descriptor file
     */
    public static Boolean checkDescriptorFile(String descriptorFile) {
        String filePath = descriptorFile.replaceFirst("file:", "");
        File descriptor = new File(filePath);
        if (descriptor.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 获取proto file真实访问路径
     *
     * @return 访问路径
     */
    public static String getPathByBaseDir(String filename) {
        // Example: "file:a.proto" becomes "file:./proto/a.proto" under the default base; every
        // "file:" is rewritten, and a name without one comes back unchanged.
        return filename.replace("file:", "file:" + PROTO_PATH);
    }

    /**
     * 截取文件名称
     *
     * @param path 文件路径
     * @return 文件名称
     */
    public static String getFileName(String path) {
        File file = new File(path);
        return file.getName();
    }


    /**
     * 删除对应文件
     *
     * @param filename 文件名称
     * @return 删除状态 true 成功
     */
    public static ResponseEntity<Boolean> delete(String filename) {
        File baseDir = new File(PROTO_PATH);
        if (!baseDir.exists()) {
            return ResponseEntity.ok(false);
        }
        // Both names are checked since the descriptor name is derived by replacing ".proto" with
        // ".pb".
        if (!isInBaseDir(filename) || !isInBaseDir(filename.replace(PROTO, PB))) {
            return ResponseEntity.ok(false);
        }
        Path protoPath = Paths.get(PROTO_PATH + filename);
        Path descriptorPath = Paths.get(PROTO_PATH + filename.replace(PROTO, PB));

        // Both deletions are always attempted, and the result is true only if both files existed
        // and were removed, so a .proto without a .pb reports false even though it was deleted.
        boolean protoDeleted = protoPath.toFile().delete();
        boolean descriptorDeleted = descriptorPath.toFile().delete();
        return ResponseEntity.ok(protoDeleted && descriptorDeleted);
    }


    /**
     * 删除所有原型和描述文件
     */
    public static void deleteAll() {
        File baseDir = new File(PROTO_PATH);
        if (!baseDir.exists()) {
            return;
        }
        // listFiles returns null when the directory cannot be read.
        File[] files = baseDir.listFiles((dir, name) -> name.matches(REGEX_PROTO) || name.matches(REGEX_PB));
        if (files == null) {
            return;
        }
        Arrays.stream(files).forEach(file -> {
            boolean delete = file.delete();
            if (!delete) {
                LOGGER.warn("Failed to delete proto file:{} ", file.getName());
            }
        });


    }

    /**
     * 获取proto原型文件列表
     *
     * @param index    页码
     * @param pageSize 每页数量
     * @return 内容列表
     */
    public static Map<String, Object> getFileList(Integer index, Integer pageSize, String filename) {

        File baseDir = new File(PROTO_PATH);
        Map<String, Object> map = new LinkedHashMap<>();
        // A page number of zero or less, or a missing directory, yields only a zero size and
        // total.
        if (!baseDir.exists() || index <= 0) {
            map.put("size", 0);
            map.put("total", 0);
            return map;
        }
        if (pageSize < 1) {
            pageSize = 10;
        }
        File[] files = getFilteredFiles(baseDir, filename);
        /*
         * end为截取数组尾部的索引
         * 1.若到底一页不够pageSize指定的Size，则取最后剩下的，
         * 2.否者取第index页的最后一条
         * */
        int end = index * pageSize;

        // Example: index 2, pageSize 10 and 25 files give end 20 and start 10, so entries 10 to
        // 19, size ceil(25/10)=3 and total 25; index 3 gives entries 20 to 24; index 4 gives start
        // 30, past the length, so an empty map without size or total is returned.
        int start = Math.max(0, end - pageSize);
        int length = files.length;
        if (length > start) {
            // Maps file name to path in the order listFiles returns, which it does not sort; on a
            // duplicate name the first path wins, and size and total are added to the same map
            // afterwards.
            map = Arrays.stream(files, start, Math.min(end, length))
                    .collect(Collectors.toMap(File::getName, File::getPath, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
            int size = (int) Math.ceil((double) length / pageSize);
            map.put("size", size);
            map.put("total", length);
        }
        return map;
    }

    private static File[] getFilteredFiles(File baseDir, String filename) {
        // A null, empty or whitespace-only filter lists every .proto file; otherwise the name must
        // contain the filter as a case-sensitive substring.
        if (StringUtil.isNullOrEmpty(filename) || StringUtils.isBlank(filename)) {
            return baseDir.listFiles((dir, name) -> name.matches(REGEX_PROTO));
        }
        return baseDir.listFiles((dir, name) -> name.matches(REGEX_PROTO) && name.contains(filename));
    }


}
