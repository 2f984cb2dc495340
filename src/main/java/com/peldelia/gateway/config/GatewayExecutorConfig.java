/*
 * Provides a bounded task pool named gatewayExecutor and a Reactor Netty resource factory. The
 * Netty worker thread count for that factory is pushed in through JVM system properties. The
 * configured worker count is only a floor; the CPU count can raise it.
 */
package com.peldelia.gateway.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorResourceFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 *
 * 线程池的配置.
 *
 */
// 配置类，负责配置任务线程池和反应堆资源工厂
@Configuration  // 标识这是一个配置类
public class GatewayExecutorConfig  {

    private static final int CORE_POOL_SIZE = 200;  // 核心线程池大小

    private static final int MAX_POOL_SIZE = 1000;  // 最大线程池大小

    private static final int QUEUE_CAPACITY = 10_000;  // 任务队列的容量

    private static final int KEEP_ALIVE_SECONDS = 300;  // 空闲线程的存活时间（单位：秒）

    private static final String PREFIX = "gateway-thread-pool-";  // 线程池中线程的名称前缀


    /**
     * Reads the same property name that the resource factory method later writes as a system
     * property, defaulting to 4.
     */
    @Value("${reactor.netty.ioWorkerCount:4}")  // 从配置文件中获取该属性的值，默认为4
    private Integer workCounts ;

    // 创建并配置任务执行器（TaskExecutor），用于管理异步任务的线程池
    @Bean(value = "gatewayExecutor")  // 创建一个名为"gatewayExecutor"的bean
    public Executor gatewayExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();  // 创建ThreadPoolTaskExecutor对象

        executor.setCorePoolSize(CORE_POOL_SIZE);  // 设置核心线程池大小
        executor.setMaxPoolSize(MAX_POOL_SIZE);  // 设置最大线程池大小
        executor.setQueueCapacity(QUEUE_CAPACITY);  // 设置队列容量
        executor.setKeepAliveSeconds(KEEP_ALIVE_SECONDS);  // 设置空闲线程存活时间
        executor.setThreadNamePrefix(PREFIX);  // 设置线程名称前缀

        // Threads beyond the 200 core ones start only once the 10,000-slot queue is full. With
        // 1000 threads busy and the queue full, new tasks are dropped without any exception, so
        // the submitter gets no signal.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());  // 设置拒绝策略为直接丢弃新提交的任务
        // On shutdown the pool waits for running and queued tasks instead of interrupting them.
        executor.setWaitForTasksToCompleteOnShutdown(true);  // 设置关闭时等待任务完成

        executor.initialize();  // 初始化线程池

        return executor;  // 返回配置好的线程池执行器
    }

    // 配置反应堆客户端的资源工厂，用于管理和优化HTTP客户端资源
    @Bean
    public ReactorResourceFactory reactorClientResourceFactory() {
        // These are JVM-wide system properties, so they reach every Reactor Netty user in the
        // process that reads them afterwards, not only this bean.
        System.setProperty("reactor.netty.ioSelectCount", "1");  // 设置IO选择器数量为1
        // Takes the largest of three times the CPU count, the configured value and 4. For example,
        // with 8 CPUs and the default of 4 this gives max(24, max(4, 4)) = 24.
        int ioWorkerCount = Math.max(Runtime.getRuntime().availableProcessors() * 3, Math.max(workCounts,4));  // 根据CPU核心数计算线程数
        System.setProperty("reactor.netty.ioWorkerCount", String.valueOf(ioWorkerCount));  // 设置IO工作线程数
        return new ReactorResourceFactory();  // 创建并返回ReactorResourceFactory实例
    }

}
