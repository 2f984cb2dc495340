/*
 * Runs a subclass's collect() on a private one-thread scheduler, starting at construction and
 * repeating every intervalTime milliseconds, and before each run lazily fetches the
 * ElasticSearchLogWriter bean into logWriter until a lookup succeeds, so subclasses must allow
 * logWriter to still be null.
 */
package com.peldelia.gateway.controller;

import com.peldelia.esb.server.elasticsearch.log.ElasticSearchLogWriter;
import com.peldelia.gateway.common.util.ApplicationBeanUtils;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseCollector {


    @Autowired
    private RedisKeyGenerator keyGenerator;
    /**
     * With a single thread, runs never overlap; a run that takes longer than the interval pushes
     * the next one back instead of running alongside it.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    protected ElasticSearchLogWriter logWriter;

    public BaseCollector(int intervalTime) {
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new CollectorTask(), 0, intervalTime, TimeUnit.MILLISECONDS);
    }

    public abstract void collect();

    class CollectorTask implements Runnable {
        @Override
        public void run() {
            if (logWriter == null) {
                try {
                    logWriter = ApplicationBeanUtils.getApplicationContext().getBean(ElasticSearchLogWriter.class);
                } catch (Exception e) {
                    // 获取失败时下次执行再试
                }
            }
            // Catching here keeps the schedule alive, since a fixed-rate task that throws is never
            // run again by the executor.
            try {
                collect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
