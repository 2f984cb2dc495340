/*
 * Reports host and JVM health gathered by OshiMonitor through POST endpoints, as maps of library
 * objects or as pipe-joined strings. serverSendToES condenses CPU, process count and JVM memory
 * into a SystemResource, converting memory strings to megabytes, and forwards it to the
 * "systemResource" log writer only when gateway info is cached for this node. syncServerInfo
 * persists node identity to an info properties file, copies it into the shared static
 * ApiGatewayCache.serverInfo, and reloads the code-to-URL mapping hashes from Redis into that
 * cache.
 */
package com.peldelia.gateway.controller;

import com.aizuda.common.toolkit.CollectionUtils;
import com.aizuda.monitor.CpuInfo;
import com.aizuda.monitor.DiskInfo;
import com.aizuda.monitor.OshiMonitor;
import com.aizuda.monitor.SysInfo;
import com.peldelia.esb.server.elasticsearch.log.model.SystemResource;
import com.peldelia.esb.server.elasticsearch.log.writer.InterceptorLogWriterFactory;
import com.peldelia.esb.server.elasticsearch.util.Util;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.core.model.GatewayInfo;
import com.peldelia.gateway.core.model.ServerInfo;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

@RestController
@RequestMapping("/monitor")
public class MonitorController {

    private static final Logger log = LoggerFactory.getLogger(MonitorController.class);
    @Resource
    private OshiMonitor oshiMonitor;
    @Autowired
    private RedisKeyGenerator keyGenerator;
    /**
     * Read as text from server.port and parsed only in serverSendToES, so a non-numeric value
     * fails there with NumberFormatException, and only when gateway info is present.
     */
    @Value("${server.port}")
    private String port;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @PostMapping(value = "/server")
    public Map<String, Object> monitor() {
        // Keys are returned as written, including "cupInfo" for the CPU section; the three disk
        // totals appear only when at least one disk is reported.
        Map<String, Object> server = new HashMap<>(9);
        server.put("sysInfo", oshiMonitor.getSysInfo());
        server.put("cupInfo", oshiMonitor.getCpuInfo());
        server.put("memoryInfo", oshiMonitor.getMemoryInfo());
        server.put("jvmInfo", oshiMonitor.getJvmInfo());

        List<DiskInfo> diskInfos = oshiMonitor.getDiskInfos();
        server.put("diskInfos", diskInfos);

        // 磁盘使用
        if (CollectionUtils.isNotEmpty(diskInfos)) {
            // Totals are summed over every reported disk before the ratio is taken, so the percent
            // is weighted by disk size rather than averaged per disk.
            long usableSpace = 0L;
            long totalSpace = 0L;
            for (DiskInfo diskInfo : diskInfos) {
                usableSpace += diskInfo.getUsableSpace();
                totalSpace += diskInfo.getTotalSpace();
            }
            // Holding the difference as a double makes the division floating point: total 500 and
            // usable 200 give used 300, and 300 / 500 * 100 = 60; a zero total gives NaN rather
            // than an exception.
            double usedSize = totalSpace - usableSpace;
            server.put("diskUsePercent", oshiMonitor.formatDouble(usedSize / totalSpace * 100));
            server.put("diskUser", oshiMonitor.formatDouble(usedSize));
            server.put("diskTotal", oshiMonitor.formatDouble(totalSpace));
        }

        // cpu前几
        List<OSProcess> processList = oshiMonitor.getOperatingSystem().getProcesses(null, OperatingSystem.ProcessSorting.CPU_DESC, 10);
        List<Map<String, Object>> processMapList = new ArrayList<>();
        // The list above holds at most 10 processes, highest CPU first, and the null filter lets
        // every process qualify.
        for (OSProcess process : processList) {
            Map<String, Object> processMap = new HashMap<>(5);
            processMap.put("name", process.getName());
            processMap.put("pid", process.getProcessID());
            // The cumulative figure is averaged over the process lifetime rather than sampled now,
            // and is passed through formatDouble without being scaled to a percent.
            processMap.put("cpu", oshiMonitor.formatDouble(process.getProcessCpuLoadCumulative()));
            processMapList.add(processMap);
        }
        server.put("processList", processMapList);
        return server;
    }

    /**
     * The returned object is filled in either way, but server id, IP and port are set and the
     * record is written only when gatewayInfoPattern() finds an entry in ApiGatewayCache;
     * otherwise the caller gets a partial record and nothing is logged.
     */
    @PostMapping("/serverSendToES")
    public SystemResource serverSendToES() {
        SystemResource systemResource = new SystemResource();
        systemResource.setCpuUsage(oshiMonitor.getCpuInfo().getSystemPercent());
        systemResource.setTimestamp(Util.getCurrentDatetime("yyyy-MM-dd HH:mm:ss.SSS"));
        systemResource.setProcessNum(oshiMonitor.getOperatingSystem().getProcessCount());
        // OshiMonitor reports JVM memory as text with a unit suffix, so each value goes through
        // convertToMB before being stored as a number.
        String totalMemory = oshiMonitor.getJvmInfo().getJvmTotalMemory();
        String memoryMaxUsage = oshiMonitor.getJvmInfo().getMaxMemory();
        String memoryUsage = oshiMonitor.getJvmInfo().getUsedMemory();
        systemResource.setTotalMemory(convertToMB(totalMemory));
        systemResource.setMemoryMaxUsage(convertToMB(memoryMaxUsage));
        systemResource.setMemoryUsage(convertToMB(memoryUsage));
        GatewayInfo gatewayInfo = ApiGatewayCache.getGatewayInfoMap().get(keyGenerator.gatewayInfoPattern());
        if (gatewayInfo != null) {
            systemResource.setServerId(gatewayInfo.getName());
            systemResource.setServerIp(HttpUtils.getSystemIp());
            systemResource.setServerPort(Integer.parseInt(port));
            InterceptorLogWriterFactory.getInstance().write("systemResource", systemResource);
        }
        return systemResource;
    }

    /**
     * Splits off the unit suffix and scales the number to megabytes in steps of 1024: "1.5GB"
     * gives 1.5 * 1024 = 1536.0, "512KB" gives 0.5, and "1048576B" gives 1.0. A string with no
     * listed suffix yields 0.0, a non-numeric prefix throws NumberFormatException, and null throws
     * NullPointerException.
     */
    private Double convertToMB(String preMemory) {
        // 转换为MB
        Double resMemory = 0.0;
        // Two-letter suffixes must be tested before the bare "B" branch because each of them also
        // ends in "B"; moving that branch up would read "2GB" as the number "2G" and throw.
        if (preMemory.endsWith("MB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("MB")));
        } else if (preMemory.endsWith("GB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("GB"))) * 1024;
        } else if (preMemory.endsWith("TB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("TB"))) * 1024 * 1024;
        } else if (preMemory.endsWith("PB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("PB"))) * 1024 * 1024 * 1024;
        } else if (preMemory.endsWith("EB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("EB"))) * 1024 * 1024 * 1024 * 1024;
        } else if (preMemory.endsWith("ZB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("ZB"))) * 1024 * 1024 * 1024 * 1024 * 1024;
        } else if (preMemory.endsWith("YB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("YB"))) * 1024 * 1024 * 1024 * 1024 * 1024 * 1024;
        } else if (preMemory.endsWith("BB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("BB"))) * 1024 * 1024 * 1024 * 1024 * 1024 * 1024 * 1024;
        } else if (preMemory.endsWith("KB")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("KB"))) / 1024;
        } else if (preMemory.endsWith("B")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("B"))) / 1024 / 1024;
        } else if (preMemory.endsWith("b")) {
            resMemory = Double.valueOf(preMemory.substring(0, preMemory.lastIndexOf("b"))) / 1024 / 1024;
        }
        return resMemory;
    }


    @PostMapping("/sysInfo")
    public String sysInfo() {
        // Joins name, IP, OS name and working directory with "|" in that fixed order.
        SysInfo sysInfo = oshiMonitor.getSysInfo();
        return sysInfo.getName() + "|" + sysInfo.getIp() + "|" + sysInfo.getOsName() + "|" + sysInfo.getUserDir();
    }

    @PostMapping("/cpuInfo")
    public String cpuInfo() {
        CpuInfo cpuInfo = oshiMonitor.getCpuInfo();
        // Six "|"-separated fields in fixed order: physical count, logical count, then the system,
        // use, wait and user percentages.
        return cpuInfo.getPhysicalProcessorCount() + "|" + cpuInfo.getLogicalProcessorCount() + "|" + cpuInfo.getSystemPercent() + "|" + cpuInfo.getUsePercent() + "|" + cpuInfo.getWaitPercent() + "|" + cpuInfo.getUserPercent();
    }

    @PostMapping("/diskinfo")
    public List<DiskInfo> diskinfo() {
        oshiMonitor.getCpuInfo();
        return oshiMonitor.getDiskInfos();
    }

    @PostMapping("/allDiskinfo")
    public Map<String, Object> allDiskinfo() {
        // Returns only the disk list and the size-weighted totals computed exactly as in
        // monitor(), so a change to one calculation should be mirrored in the other.
        Map<String, Object> server = new HashMap<>(5);

        List<DiskInfo> diskInfos = oshiMonitor.getDiskInfos();
        server.put("diskInfos", diskInfos);

        // 磁盘使用
        if (CollectionUtils.isNotEmpty(diskInfos)) {
            long usableSpace = 0L;
            long totalSpace = 0L;
            for (DiskInfo diskInfo : diskInfos) {
                usableSpace += diskInfo.getUsableSpace();
                totalSpace += diskInfo.getTotalSpace();
            }
            double usedSize = totalSpace - usableSpace;
            server.put("diskUsePercent", oshiMonitor.formatDouble(usedSize / totalSpace * 100));
            server.put("diskUser", oshiMonitor.formatDouble(usedSize));
            server.put("diskTotal", oshiMonitor.formatDouble(totalSpace));
        }
        return server;
    }

    @PostMapping("/sync/server/info")
    public void syncServerInfo(@RequestBody ServerInfo serverInfo) {
        String dir = System.getProperty("user.dir");
        File file = new File(dir + File.separator + "info");
        Properties prop = new Properties();
        // Properties is a Hashtable, so any null field throws NullPointerException here, before
        // the file is written or the cache is touched.
        prop.put("serverName", serverInfo.getServerName());
        prop.put("serverIp", serverInfo.getServerIp());
        prop.put("serverPort", serverInfo.getServerPort());
        prop.put("serverGroupId", serverInfo.getServerGroupId());
        // The info file sits in the process working directory and is truncated and rewritten in
        // full on each call.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            prop.store(fos, "");
        } catch (Exception e) {
            log.info("write server info error", e);
        }

        ApiGatewayCache.serverInfo.setServerName(serverInfo.getServerName());
        ApiGatewayCache.serverInfo.setServerIp(serverInfo.getServerIp());
        ApiGatewayCache.serverInfo.setServerPort(serverInfo.getServerPort());
        ApiGatewayCache.serverInfo.setServerGroupId(serverInfo.getServerGroupId());

        log.info("Start loading the mapping relationship between encoding and URL");
        // Each Redis hash is read whole with entries() and handed to the cache setter, so the
        // cached maps match the hash at this moment; a missing key yields an empty map.
        Map<Object, Object> apiCodeMappingMap = redisTemplate.opsForHash().entries("esb:interface:prefix:code:mapping");
        ApiGatewayCache.setApiCodeMappingMap(apiCodeMappingMap);
        Map<Object, Object> apiCodeMappingPathMap = redisTemplate.opsForHash().entries("esb:interface:prefix:code:mapping-path");
        ApiGatewayCache.setApiCodeMappingPathMap(apiCodeMappingPathMap);
        log.info("The mapping relationship between loading encoding and URL has ended");
    }

}
