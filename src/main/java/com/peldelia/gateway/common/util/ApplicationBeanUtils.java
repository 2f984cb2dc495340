/*
 * Spring calls setApplicationContext on this component, which stores the context in a static
 * field. From then on, code outside the container can fetch beans and properties through the
 * static methods. Until that call the field is null, so the getters fail.
 */
package com.peldelia.gateway.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态访问Spring容器：获取bean与配置项。
 */
@Component
public class ApplicationBeanUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        ApplicationBeanUtils.applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    /**
     * Environment.getProperty returns null when the key cannot be resolved.
     */
    public static String getProperty(String key) {
        return applicationContext.getEnvironment().getProperty(key);
    }
}
