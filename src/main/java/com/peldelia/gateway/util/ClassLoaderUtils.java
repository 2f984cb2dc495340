/*
 * Builds a URLClassLoader that has the system class loader as its parent and can load from the
 * single URL given. If setup fails, it logs the error and returns null, so callers must check for
 * null.
 */
package com.peldelia.gateway.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 工具类
 */
public class ClassLoaderUtils {

    private static final Logger log = LoggerFactory.getLogger(ClassLoaderUtils.class);


    public static URLClassLoader getClassLoader(String url) {

        URLClassLoader classLoader = null;
        try {
            // The loader starts with no URLs; the one URL is added afterwards through the
            // protected addURL method.
            classLoader = new URLClassLoader(new URL[0], ClassLoader.getSystemClassLoader());
            // addURL 为 protected 方法, 通过反射调用
            final Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            // A malformed URL string throws here and goes to the catch block.
            method.invoke(classLoader, new URL(url));
            return classLoader;
        } catch (Exception e) {
            log.error("getClassLoader-error", e);
            // Closes the partly built loader before returning null. A failure to close is attached
            // to the original exception as suppressed.
            if (classLoader != null) {
                try {
                    classLoader.close();
                } catch (IOException closeException) {
                    e.addSuppressed(closeException);
                }
            }
            return null;
        }
    }


}
