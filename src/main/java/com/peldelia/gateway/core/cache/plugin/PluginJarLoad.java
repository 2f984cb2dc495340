/*
 * Keeps custom plugin jars. initJar records a key's plugin code, class and file name, decodes the
 * Base64 jar into a plugin-jar-lib directory under the working directory, then loads the named
 * class through a new URL class loader and registers it as a Spring bean named after the class.
 * removeJar reverses this by key: it removes the bean, closes the loader kept for that class,
 * deletes the jar and drops the cache entry. Both paths share two static maps, one from key to
 * plugin info and one from class name to its open loader. Every file path goes through
 * resolveJarFile, so a name that normalises outside the directory is never written, loaded or
 * deleted.
 */
package com.peldelia.gateway.core.cache.plugin;

import cn.hutool.core.io.FileUtil;

import com.peldelia.gateway.common.util.ApplicationBeanUtils;
import com.peldelia.gateway.core.model.PluginVersionInfo;
import com.peldelia.gateway.core.model.PluginVersionJar;
import com.peldelia.gateway.util.ClassLoaderUtils;
import com.peldelia.gateway.util.SpringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * <p>
 * 自定义插件
 */
public class PluginJarLoad {

    private static final Logger traceLogger = LoggerFactory.getLogger("api.gateway.trace." + PluginJarLoad.class.getName());

    /**
     * Looked up once when the class is initialised, then shared by register and removeJar.
     */
    private static final SpringUtils springUtils = ApplicationBeanUtils.getBean(SpringUtils.class);

    /**
     * Prefixed to the jar path to form the file URL string passed to ClassLoaderUtils.
     */
    private static final String API_FILE = "file:";

    /**
     * 项目路径字符
     */
    private static final String FILE_SEPARATOR = System.getProperties().getProperty("file.separator");

    /**
     * 项目路径
     */
    private static final String API_GATEWAY_LIB = System.getProperty("user.dir");

    /**
     * 组件包存放路径
     */
    private static final String API_GATEWAY_LIB_NAME = "plugin-jar-lib";

    /**
     * 当前jar包版本
     */
    public static final String VERSION = "V1";

    /**
     * 本地缓存组件配置（key, 组件包信息）
     *
     */
    private static final Map<String, PluginVersionInfo> pluginVersionJarMap = new ConcurrentHashMap<>(100);

    /**
     * 已注册插件的类加载器（插件类名, 类加载器），插件移除时关闭
     */
    private static final Map<String, URLClassLoader> pluginClassLoaderMap = new ConcurrentHashMap<>(100);

    /**
     * <p>
     * 初始化
     * <p>
     *
     * @param pluginVersionJar pluginVersionJar
     * @param key              key
     */
    public static void initJar(PluginVersionJar pluginVersionJar, String key) {
        // A null argument is ignored and leaves both maps untouched.
        if (pluginVersionJar == null) {
            return;
        }
        String pluginCode = pluginVersionJar.getPluginCode();
        String fileName = pluginVersionJar.getFileName();
        String className = pluginVersionJar.getPluginClass();
        // The entry is stored before the jar is written or registered, so removeJar can still find
        // and clean up this key when either later step throws.
        pluginVersionJarMap.put(key, new PluginVersionInfo(pluginCode, className, fileName));
        // 1.将传入的base64文件数据进行解码,写入插件目录
        uploadTemporary(pluginVersionJar);
        // 2.注册bean到springBean容器中
        register(pluginCode, fileName, className);
    }

    /**
     * <p>
     * 上传自定义插件
     * <p>
     *
     * @param pluginVersionJar pluginVersionJar
     */
    private static void uploadTemporary(PluginVersionJar pluginVersionJar) {
        // 文件名
        String fileName = pluginVersionJar.getFileName();
        String pluginCode = pluginVersionJar.getPluginCode();
        // base64
        String base64 = pluginVersionJar.getBase64();
        // Null when fileName resolves to the plugin directory itself or to a place outside it, for
        // example "../x.jar"; nothing is written then, and register later rejects the same name.
        File dest = resolveJarFile(pluginCode, fileName);
        if (dest == null) {
            traceLogger.error("custom plugin jar file name invalid, plugin name: {}", pluginCode);
            return;
        }
        // 如果父目录不存在，创建
        dest.getParentFile().mkdirs();
        // 解决path路径下文件不存在
        FileUtil.touch(dest);
        // 保存上传文件到插件目录
        try (OutputStream out = Files.newOutputStream(dest.toPath())) {
            // The basic decoder throws IllegalArgumentException for input that is not valid
            // Base64, and that exception leaves this method; Files.newOutputStream truncates an
            // existing jar of the same name, so a re-upload replaces it.
            Base64.Decoder decoder = Base64.getDecoder();
            out.write(decoder.decode(base64));
            out.flush();
            traceLogger.info("plugin jar upload temporary, file name: {}", fileName);
        } catch (IOException e) {
            // 上传发生异常
            traceLogger.error("custom plugin jar upload temporary false, plugin name: {}", pluginCode);
            // Rethrown unchecked, so initJar stops here and register is not called.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * <p>
     * 注册插件
     * <p>
     *
     * @param pluginCode  pluginCode
     * @param fileName    fileName
     * @param pluginClass pluginClass
     */
    private static void register(String pluginCode, String fileName, String pluginClass) {
        // 加载jar包并注册到spring容器中
        if (resolveJarFile(pluginCode, fileName) == null) {
            traceLogger.error("custom plugin jar register false, plugin file name: {}", fileName);
            return;
        }
        // Every plugin uses this same directory, so the URL is the directory plus fileName, e.g.
        // file:/opt/gw/plugin-jar-lib/a.jar.
        String path = getJarPath(pluginCode);
        URLClassLoader classLoader = ClassLoaderUtils.getClassLoader(API_FILE + path + fileName);
        // The loader of a registered bean stays open while the bean lives, since the bean may load
        // further classes of its jar later; removeJar closes it. Closed here are a loader that
        // registered nothing and the loader of the bean it replaced.
        URLClassLoader unusedLoader = classLoader;
        try {
            // 加载获取class
            assert classLoader != null;
            Class<?> clazz = classLoader.loadClass(pluginClass);
            // 注册到容器
            springUtils.registerBean(clazz.getName(), clazz);
            // unusedLoader starts as the new loader, so an exception from loadClass or
            // registerBean leaves that loader set for closing; after put it holds the replaced
            // loader or null.
            unusedLoader = pluginClassLoaderMap.put(pluginClass, classLoader);
        } catch (ClassNotFoundException e) {
            traceLogger.error("custom plugin jar register false, plugin file name: {}", fileName);
            // Wrapped unchecked together with the class name; the finally block still closes the
            // new loader before the exception propagates.
            throw new IllegalStateException("custom plugin class not found: " + pluginClass, e);
        } finally {
            // 关闭资源
            try {
                if (unusedLoader != null) {
                    unusedLoader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <p>
     * 移除指定插件
     * <p>
     *
     * @param key key
     */
    public static void removeJar(String key) {
        // 如果缓存中没有这个插件
        PluginVersionInfo info = pluginVersionJarMap.get(key);
        // Unknown keys, including keys already removed, change nothing.
        if (info == null) {
            return;
        }
        String fileName = info.getFileName();
        String pluginClass = info.getClassName();
        String pluginCode = info.getPluginCode();
        File jarFile = resolveJarFile(pluginCode, fileName);
        if (jarFile != null) {
            System.out.println(jarFile.exists());
            System.out.println(jarFile.toString());
        }
        // 移除此插件
        springUtils.removeBean(pluginClass);
        // 关闭此插件的类加载器
        URLClassLoader classLoader = pluginClassLoaderMap.remove(pluginClass);
        // The loader is closed after its bean is removed and before the jar is deleted, since an
        // open URLClassLoader can keep the jar file open.
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 删除此文件
        if (jarFile != null) {
            // deleteRecursively returns false rather than throwing when nothing is deleted, so the
            // cache entry below is removed either way.
            FileSystemUtils.deleteRecursively(jarFile);
        }
        // 移除缓存pluginVersionJarMap数据
        pluginVersionJarMap.remove(key);
    }

    /**
     * <p>
     * 上传插件的路径
     * <p>
     *
     * @param pluginCode pluginCode
     * @return value
     */
    private static String getJarPath(String pluginCode) {
        // 存放插件的路径
        String separator = FILE_SEPARATOR;
        // Any separator other than "/" becomes a backslash; pluginCode does not affect the result,
        // e.g. user.dir /opt/gw gives /opt/gw/plugin-jar-lib/ for every plugin.
        if (!FILE_SEPARATOR.equals("/")) {
            separator = "\\";
        }
        return API_GATEWAY_LIB + separator + API_GATEWAY_LIB_NAME + separator;
    }

    /**
     * <p>
     * 插件文件，须位于插件目录内
     * <p>
     *
     * @param pluginCode pluginCode
     * @param fileName   fileName
     * @return 插件文件，不在插件目录内时返回null
     */
    private static File resolveJarFile(String pluginCode, String fileName) {
        String path = getJarPath(pluginCode);
        try {
            Path base = new File(path).toPath().toAbsolutePath().normalize();
            // Both paths are made absolute and normalised before they are compared, so
            // "a/../b.jar" passes as b.jar inside the directory, while "." or ".." is rejected.
            Path target = new File(path + fileName).toPath().toAbsolutePath().normalize();
            if (target.equals(base) || !target.startsWith(base)) {
                return null;
            }
        } catch (InvalidPathException e) {
            // Thrown for names the platform cannot turn into a path; handled the same way as a
            // path outside the directory.
            return null;
        }
        // The returned File keeps the unnormalised path string, which still points at the location
        // checked above.
        return new File(path + fileName);
    }

}
