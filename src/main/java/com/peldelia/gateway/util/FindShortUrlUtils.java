package com.peldelia.gateway.util;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 远程调用 API 接口
 *
 */
@FeignClient(url = "${gateway.exception.notification.path}", name = "FindShortUrl")
public interface FindShortUrlUtils {

    /**
     * 根据 code 获取 shortURL
     *
     * @param code 接口编码
     */
    @GetMapping(value = "/api/esb/developer/apiInterface/queryInterfaceByUrlCode")
    String invokeUrl(@RequestParam(name = "urlCode") String code);


}
