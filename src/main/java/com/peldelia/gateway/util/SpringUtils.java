/*
 * Registers and removes bean definitions at runtime and makes Spring Cloud Gateway pick them up.
 * Spring hands over the application context at startup, and its bean factory is kept for editing
 * definitions. Every registration, and every removal of an existing definition, ends by passing
 * all current GatewayFilterFactory beans to the extended route locator and refreshing the cached
 * route locator, so filter factories added at runtime take part in the rebuilt routes.
 */
package com.peldelia.gateway.util;

import com.peldelia.gateway.config.RouteDefinitionRouteLocatorExt;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.factory.GatewayFilterFactory;
import org.springframework.cloud.gateway.route.CachingRouteLocator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SpringUtils implements ApplicationContextAware {
    private DefaultListableBeanFactory defaultListableBeanFactory;
    private ApplicationContext applicationContext;


    @SuppressWarnings("all")
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        ConfigurableApplicationContext configurableApplicationContext = (ConfigurableApplicationContext) applicationContext;
        // The casts expect a configurable context backed by a DefaultListableBeanFactory; any
        // other context fails here with ClassCastException.
        this.defaultListableBeanFactory = (DefaultListableBeanFactory) configurableApplicationContext.getBeanFactory();
    }

    /**
     * 注册Bean到Spring容器中
     *
     * @param beanName bean名称
     * @param clazz    bean Class类型
     */
    public void registerBean(String beanName, Class<?> clazz) {
        // An existing name is removed first, so replacing a bean refreshes routes twice: once for
        // the removal and once after the new definition.
        if (applicationContext.containsLocalBean(beanName)) {
            removeBean(beanName);
        }
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
        // Only the definition is registered; the instance is built from it when first requested,
        // for example by getBeansOfType in updateRouteLocator.
        defaultListableBeanFactory.registerBeanDefinition(beanName, beanDefinitionBuilder.getRawBeanDefinition());
        //将注册的Gateway动态路由等更新到ApplicationContext中去
        updateRouteLocator();
    }

    /**
     * 根据beanName获取spring容器中的bean对象
     *
     * @param name bean名称
     * @return bean对象
     */
    public Object getBean(String name) {
        // Throws when no bean has that name.
        return this.applicationContext.getBean(name);
    }


    /**
     * 移除Spring容器中的Bean
     *
     * @param beanName bean名称
     */
    public void removeBean(String beanName) {
        // Routes are refreshed only when a definition was actually removed.
        if (applicationContext.containsBeanDefinition(beanName)) {
            defaultListableBeanFactory.removeBeanDefinition(beanName);
            updateRouteLocator();
        }
    }

    /**
     * 动态更新路由和过滤器
     */
    public void updateRouteLocator() {
        GatewayProperties properties = applicationContext.getBean(GatewayProperties.class);
        // Collects every filter factory bean, including ones registered at runtime, so routes can
        // use the filters they provide.
        List<GatewayFilterFactory> gatewayFilters = applicationContext.getBeansOfType(GatewayFilterFactory.class).values()
                .stream().collect(Collectors.toList());
        RouteDefinitionRouteLocatorExt routeLocator = applicationContext.getBean(RouteDefinitionRouteLocatorExt.class);
        routeLocator.updateGatewayFilterFactories(gatewayFilters);
        // Looked up by bean name, and the cast fails if that bean is not a CachingRouteLocator;
        // refresh rebuilds routes with the updated factories.
        CachingRouteLocator cachingRouteLocator = (CachingRouteLocator) this.getBean("cachedCompositeRouteLocator");
        cachingRouteLocator.refresh();

    }

}
