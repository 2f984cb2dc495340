/*
 * Issues access tokens for app credentials. It reads every non-version system cache entry under
 * this system's code from Redis and looks for a JSON record whose appKey and appSecret both match
 * the request. When one matches, it stores a random UUID token under the token key prefix, with an
 * expiry in minutes. It returns the token model, or an error result when no system is cached, no
 * record matches, or the store fails.
 */
package com.peldelia.gateway.service;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.gateway.core.model.Result;
import com.peldelia.gateway.core.model.token.TokenAuthorizationParam;
import com.peldelia.gateway.core.model.token.TokenModel;
import com.peldelia.gateway.util.JsonUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class TokenAuthorizationService {

    //项目编码
    @Value("${eos.application.sys-code}")
    private String sysCode;

    //redis key前缀
    private String tokenKeyPrefix  = "TOKEN-AUTHORIZATION-";

    @Autowired
    private StringRedisTemplate stringTemplate;

    public Result<TokenModel> refreshAccessToken(TokenAuthorizationParam tokenAuthorizationParam){
        String appKey = tokenAuthorizationParam.getAppKey();
        String appSecret = tokenAuthorizationParam.getAppSecret();
        String appCode = "";
        // The pattern matches keys that begin with the system code followed by
        // ",systemCache|String|". An empty set means there are no system entries, so the method
        // stops early.
        Set<String> keys = stringTemplate.keys(sysCode + ",systemCache|String|*");
        if(keys == null || keys.isEmpty()){
            return Result.error("没有找到对应的系统");
        }
        //全局系统缓存 过滤版本号键
        keys = keys.stream().filter(key -> !key.endsWith(".version")).collect(Collectors.toSet());
        // multiGet may hold null for a key that vanished between the scan and the read; such
        // values are skipped below.
        List<String> values = stringTemplate.opsForValue().multiGet(keys);
        if(values == null || values.isEmpty()){
            return Result.error("没有找到对应的系统");
        }


        Long tokenExpireTime = null;
        for (String value: values) {
            if(StringUtils.isEmpty(value)){
                continue;
            }
            // Some values carry a "json:" marker before the JSON text; the five characters are cut
            // before parsing.
            if(value.startsWith("json:")){
                value = value.substring(5);
            }
            JSONObject  json = JSONObject.parseObject(value);
            String storedAppKey = json.getString("appKey");
            String storedAppSecret = json.getString("appSecret");
            if(storedAppKey== null || storedAppSecret == null){
                continue;
            }
            // The loop does not stop at a match, so if several records match, the last one reached
            // sets appCode and expiry. Values come from a Set, so their order is not fixed.
            if(storedAppKey.equals(appKey) && storedAppSecret.equals(appSecret)){
                appCode = json.getString("appCode");
                tokenExpireTime = json.getLong("tokenExpireTime");
            }
        }

        //凭证无效
        if(StringUtils.isEmpty(appCode)){
            return Result.error("凭证无效");
        }

        //凭证有效 生成token
        String token = IdUtil.simpleUUID();
        //token存储
        try {
            //expire time 单位minutes
            if(tokenExpireTime == null || tokenExpireTime < 0){
                tokenExpireTime = 60L;
            }
            TokenModel tokenModel = new TokenModel(appKey,appCode,token,tokenExpireTime, TimeUnit.MINUTES.name());
            //放入缓存
            stringTemplate.opsForValue()
                    .set(tokenKeyPrefix + token,
                            JsonUtils.toJson(tokenModel),tokenExpireTime , TimeUnit.MINUTES);
            //返回
            return Result.data(tokenModel);
        }catch (Exception e){
            // Any failure while serializing or writing to Redis comes back as an error result
            // carrying the exception message.
            return Result.error(e.getMessage());
        }
    }
}
