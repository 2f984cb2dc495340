/*
 * Reads host and JVM resource figures: processor count, CPU load through Micrometer gauges,
 * physical memory, and JVM heap plus non-heap usage. The management beans and a private
 * SimpleMeterRegistry are created at class load, and ProcessorMetrics is bound to that registry so
 * the CPU gauges exist before any read. Most readers log an exception and return 0 instead of
 * throwing.
 */
package com.peldelia.gateway.util;

import com.sun.management.OperatingSystemMXBean;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 获取系统资源
 */
public class SystemUtil {

    private static final Logger logger = LoggerFactory.getLogger(SystemUtil.class);
    /**
     * The com.sun subtype provides the physical memory size; the cast fails on a JVM whose bean is
     * not of that type.
     */
    private static final OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    private static final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    private static long lastCpuTime = operatingSystemMXBean.getProcessCpuTime();
    private static long lastCountTime = System.nanoTime();

    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * Last gauge readings, reused when a gauge reports NaN.
     */
    private static double lastSystemCpuUsage = 0;
    /**
     * Both cached readings start at 0, so a NaN on the very first read reports 0.
     */
    private static double lastProcessCpuUsage = 0;

    /**
     * 系统处理器个数
     */
    public static int getProcessNum() {
        return operatingSystemMXBean.getAvailableProcessors();
    }


    /**
     * Must be initialized before the static block below binds to it; static fields and blocks run
     * in source order.
     */
    private static MeterRegistry meterRegistry = new SimpleMeterRegistry();

    static {
        // ProcessorMetrics registers the system.cpu.usage and process.cpu.usage gauges read below.
        new ProcessorMetrics().bindTo(meterRegistry);
    }

    /**
     * 获取CPU最近使用率
     */
    public static double getProcessCpuUsagePercent() {
        long cpuTime = 0;
        long currentTime = 0;
        try {
            // Gauge values are fractions from 0 to 1, e.g. 0.25 for a quarter of capacity; get
            // throws if no such gauge is registered, which the catch turns into 0.
            double systemCpuUsage = meterRegistry.get("system.cpu.usage").gauge().value();
            // NaN means the reading is unavailable.
            if (Double.isNaN(systemCpuUsage)) {
                systemCpuUsage = lastSystemCpuUsage;
            } else {
                lastSystemCpuUsage = systemCpuUsage;
            }
            double processCpuUsage = meterRegistry.get("process.cpu.usage").gauge().value();
            if (Double.isNaN(processCpuUsage)) {
                processCpuUsage = lastProcessCpuUsage;
            } else {
                lastProcessCpuUsage = processCpuUsage;
            }
            // The system-wide reading is returned; the process reading only refreshes its cached
            // value.
            return systemCpuUsage;
        } catch (Exception e) {
            logger.error("get cpu usage percent error.", e);
            return 0;
        } finally {
            lastCpuTime = cpuTime;
            lastCountTime = currentTime;
        }
    }

    /**
     * 物理内存总大小
     */
    public static long getTotalMemory() {
        try {
            return operatingSystemMXBean.getTotalPhysicalMemorySize();
        } catch (Exception e) {
            logger.error("get total memory error.", e);
            return 0;
        }
    }

    /**
     * 获取JVM最大可用内存
     */
    public static long getMaxUsageMemory() {
        try {
            MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
            MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
            // getMax is -1 when the JVM leaves a limit undefined, and that value enters the sum
            // like any other.
            return heapMemoryUsage.getMax() + nonHeapMemoryUsage.getMax();
        } catch (Exception e) {
            logger.error("get max used memory error.", e);
            return 0;
        }
    }

    /**
     * JVM已使用内存大小
     */
    public static long getUsedMemory() {
        try {
            MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
            MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
            return heapMemoryUsage.getUsed() + nonHeapMemoryUsage.getUsed();
        } catch (Exception e) {
            logger.error("get used memory error.", e);
            return 0;
        }
    }

    /**
     * 获取JVM已使用内存百分比
     */
    public static double getMemoryUsagePercent() {
        // Divides JVM used memory by physical memory, giving a fraction rounded half-up to four
        // places, e.g. 512 MiB of 8 GiB gives 0.0625; if getTotalMemory returns 0 the division
        // throws ArithmeticException.
        return new BigDecimal(getUsedMemory()).divide(new BigDecimal(getTotalMemory()), 4, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

}
