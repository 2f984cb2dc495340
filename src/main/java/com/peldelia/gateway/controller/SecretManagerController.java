/*
 * Passes a TokenAuthorizationParam request body to TokenAuthorizationService.refreshAccessToken
 * and returns its Result unchanged.
 */
package com.peldelia.gateway.controller;

import com.peldelia.gateway.core.model.Result;
import com.peldelia.gateway.core.model.token.TokenAuthorizationParam;
import com.peldelia.gateway.service.TokenAuthorizationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/esb/system/secret")
public class SecretManagerController {
    @Autowired
    private TokenAuthorizationService tokenAuthorizationService;

    /**
     * No method is set on this mapping, so /getToken under the class prefix matches every HTTP
     * method, not only POST.
     */
    @RequestMapping("/getToken")
    public Result getToken(@RequestBody TokenAuthorizationParam param){
        return tokenAuthorizationService.refreshAccessToken(param);
    }
}
