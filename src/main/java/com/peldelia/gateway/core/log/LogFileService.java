/*
 * Lists and reads the gateway's log files in the logs folder under the process working directory,
 * as a Spring service. getLogNames returns matching file names newest first and moves the current
 * api.gateway.log to the front. getLogContent returns a file's lines from a chosen start, using
 * getStartLine to turn a negative offset into a position counted from the end. A missing folder or
 * file gives an empty list or empty string, and read errors are logged or ignored rather than
 * thrown.
 */
package com.peldelia.gateway.core.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Gateway日志文件的读取服务类
 */
@Service
public class LogFileService {
	private static final Logger logger = LoggerFactory.getLogger(LogFileService.class);
	private static final String GATEWAY_LOG_NAME_PREFIX = "api.gateway";
	private static final String GATEWAY_LOG_NAME = "api.gateway.log";
	private static final Charset UTF_8 = StandardCharsets.UTF_8;
	
	/**
	 * 获取日志文件的名称列表
	 * 
	 * @return 日志文件的名称列表
	 */
	public List<String> getLogNames() {
		List<String> logNames = new ArrayList<>();
		File logDir = getLogDir();
		if (!logDir.exists() || !logDir.isDirectory()) {
			logger.error("log directory not exists: {}", logDir.getAbsolutePath());
			return logNames;
		}
		
		File[] logs = logDir.listFiles((File file) -> {
			return file.isFile() && file.getName().contains(GATEWAY_LOG_NAME_PREFIX);
		});
		if (logs == null || logs.length <= 0) {
			logger.warn("no log file found in directory: {}", logDir.getAbsolutePath());
			return logNames;
		}
		
		// Sorts oldest first by modification time, and the reversal below turns that into newest
		// first, e.g. a (time 1) and b (time 3) become [a, b] and then [b, a].
		Arrays.sort(logs, Comparator.comparingLong(File::lastModified));
		List<String> sortedNames = new ArrayList<>();
		Arrays.stream(logs).forEach((log) -> {
			sortedNames.add(log.getName());
		});
		Collections.reverse(sortedNames);
		
		//设置最新的日志文件为最小索引
		for (String logName : sortedNames) {
			// api.gateway.log goes to index 0 wherever it falls, and the other names keep
			// newest-first order after it, e.g. [api.gateway.2.log, api.gateway.log,
			// api.gateway.1.log] becomes [api.gateway.log, api.gateway.2.log, api.gateway.1.log].
			if (logName.equals(GATEWAY_LOG_NAME)) {
				logNames.add(0, logName);
			} else {
				logNames.add(logName);
			}
		}
		return logNames;
	}

	/**
	 * 获取日志文件所在的路径
	 * 
	 * @return 路径
	 */
	private File getLogDir() {
		String basePath = System.getProperty("user.dir");
		return new File(basePath, "logs");
	}

	/**
	 * 获取日志文件的内容
	 * 
	 * @param logName
	 *            日志文件的名称
	 * @param lineNo
	 *            返回内容的开始行号，从0开始，正数从前往后读取，负数-1表示获取最后一行，-n表示向前n行开始读取
	 * @return 日志文件的内容
	 */
	public String getLogContent(String logName, int lineNo) {
		File logFile = new File(getLogDir(), logName);
		// 只允许读取日志目录下的文件
		if (!logFile.getName().equals(logName) || !logFile.exists() || !logFile.isFile()) {
			logger.error("log file not exists: {}", logFile.getAbsolutePath());
			return "";
		}
		
		long startLine = getStartLine(logFile, lineNo);
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(logFile), UTF_8))) {
			String line;
			int readLine = 0;
			while ((line = reader.readLine()) != null) {
				readLine++;
				// readLine counts from 1, so startLine lines are skipped: 0 returns the whole
				// file, 2 starts at the third line. If reading fails midway, the lines gathered so
				// far are still returned.
				if (readLine > startLine) {
					lines.add(line);
				}
			}
		} catch (Exception e) {
			logger.error("read log file error.", e);
		}
		
		return String.join("\n", lines);
	}

	/**
	 * A lineNo of 0 or more is used as is; a negative one counts the lines and adds lineNo, e.g.
	 * 100 lines and -1 give 99, so only the last line comes back. An offset past the start, such
	 * as -150, gives a negative result, and so does a failed count, which leaves 0; either way the
	 * whole file is returned.
	 */
	private long getStartLine(File logFile, int lineNo) {
		if (lineNo >= 0) {
			return lineNo;
		}
		long startLine = 0;
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(logFile), UTF_8))) {
			long lineCount = 0;
			while (reader.readLine() != null) {
				lineCount++;
			}
			startLine = lineCount + lineNo;
		} catch (Exception e) {
			// ignore error
		}
		return startLine;
	}
}
