/*
 * Throttles requests with a Guava rate limiter only when the imprimatur type is PERM and its
 * concurrency value isn't unlimited; otherwise isAllowed always returns true.
 */
package com.peldelia.gateway.config;

import com.google.common.util.concurrent.RateLimiter;
import com.peldelia.ext.common.l7e.ImprimaturMgr;

import org.springframework.stereotype.Component;

// RequestLimiter 类，用于限制请求速率的组件
@Component  // 标识这是一个Spring管理的组件，它会自动注册到Spring容器中
public class RequestLimiter {

    private RateLimiter rateLimiter;  // 定义RateLimiter对象，用于限制请求速率

    /**
     * This runs once when the component is built, so later changes to the imprimatur values are
     * not picked up.
     */
    public RequestLimiter() {
        // 检查当前的授权（imprimatur）类型是否为PERM
        if(ImprimaturConcurrencyNumberValidator.isPERM()){
            // 获取并发数限制的值
            String value = ImprimaturMgr.getImprimaturPropertyValue("concurrency");
            // 如果值不是"unlimited"，则初始化限流器
            if(!value.equals("unlimited")){
                // The value is used as permits per second, so 5 lets about five calls a second
                // through. A non-numeric value throws here and fails creation of the component.
                rateLimiter = RateLimiter.create(Integer.valueOf(value) / 1);  // 根据并发数创建一个限流器
            }
        }
    }

    // 判断请求是否被允许通过，返回一个布尔值；未创建限流器时不做限制
    public boolean isAllowed() {
        // tryAcquire doesn't wait: with no permit available it returns false at once.
        return rateLimiter == null || rateLimiter.tryAcquire();  // 尝试获取一个令牌，如果获取成功则允许请求，否则拒绝
    }
}
