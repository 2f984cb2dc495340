/*
 * Serves log files through LogFileService: listing their names, returning a file's content from a
 * given line number, and a download variant that reuses the same lookup.
 */
package com.peldelia.gateway.controller;

import com.peldelia.gateway.core.log.LogFileService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/log")
public class LogFileController {

    @Autowired
    private LogFileService logFileService;

    @GetMapping("/names")
    public List<String> logNames() {
        return logFileService.getLogNames();
    }

    @GetMapping("/content")
    public String logContent(@RequestParam("logName") String logName, @RequestParam("lineNo") int lineNo){
        return logFileService.getLogContent(logName, lineNo);
    }

    @GetMapping("/download")
    public String logDownload(@RequestParam("logName") String logName){
        // Passes line number 0 to the content lookup and returns the text as an ordinary string
        // body, with no attachment headers set here.
        return logFileService.getLogContent(logName, 0);
    }
}
