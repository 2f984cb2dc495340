/*
 * Exposes the CacheValidation bean over HTTP: a POST passes a JSON CaCheVerify body to its
 * validation check, and a GET returns its current status, each as a plain Boolean.
 */
package com.peldelia.gateway.controller;

import com.peldelia.gateway.core.cache.CacheValidation;
import com.peldelia.gateway.core.model.CaCheVerify;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/gatewayCache")
public class CacheValidationController {
    @Autowired
    CacheValidation cacheValidation;

    @PostMapping("/cacheValidation")
    public Boolean cacheValidation(@RequestBody CaCheVerify cacheVerify) {
        // The Boolean comes straight from CacheValidation; the controller adds no checks or error
        // mapping of its own.
        return cacheValidation.validation(cacheVerify);
    }

    @GetMapping("/getStatus")
    public Boolean getStatus() {
        return cacheValidation.getStatus();
    }
}
