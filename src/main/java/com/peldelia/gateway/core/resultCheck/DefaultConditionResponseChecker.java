/*
 * Checks a backend response against the conditions configured for its OperationCode header and
 * reports whether it is normal. The body is decoded to text and parsed as JSON or XML. The
 * conditions are folded in order through ApiResultCheckCalculator. When the result is abnormal,
 * the configured status and the placeholder-filled body replace the response. An empty body, or
 * one that is neither JSON nor XML, counts as normal, and so does any exception, such as one from
 * a missing config.
 */
package com.peldelia.gateway.core.resultCheck;

import com.alibaba.fastjson.JSON;
import com.peldelia.esb.httpcomponent.client.IESBHttpMessage;
import com.peldelia.esb.httpcomponent.client.nio.IHttpResponseChecker;
import com.peldelia.gateway.core.cache.ApiGatewayCache;
import com.peldelia.gateway.util.XmlJsonUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class DefaultConditionResponseChecker implements IHttpResponseChecker {
    private final Logger traceLogger = LoggerFactory.getLogger(DefaultConditionResponseChecker.class);
    /**
     * 按操作码对应的校验条件校验响应报文，json使用jsonPath方式获取，xml使用xpath校验
     */
    @Override
    public boolean businessResultCheck(IESBHttpMessage responseMessage) {
        boolean result;
        try {

            // A missing config yields null here, and the NullPointerException that follows is
            // caught below and treated as a pass.
            String operationCode = (String) responseMessage.getSystemHeader("OperationCode");
            ApiResultCheckConfig apiResultCheckConfig = ApiGatewayCache.getResultCheckConfigMap().get(operationCode);
            List<ApiResultCheckCondition> checkConditions = apiResultCheckConfig.getCheckConditions();
            if(checkConditions.isEmpty()){
                return true;
            }
            Object messageBody = responseMessage.getBody();

            // A body that is neither byte[] nor String stays empty and passes.
            String body = "";

            if (messageBody instanceof byte[]) {
                byte[] bytes = (byte[]) messageBody;

                // The charset is the one Content-Type names, UTF-8 when it names none.
                String contentType = (String) responseMessage.getSystemHeader(HttpHeaders.CONTENT_TYPE);
                // parseMediaType throws on a malformed header, and the catch turns that into a
                // pass.
                Charset charset = StringUtils.isEmpty(contentType) ? null : MediaType.parseMediaType(contentType).getCharset();
                body = new String(bytes, charset == null ? StandardCharsets.UTF_8 : charset);
            } else if (messageBody instanceof String) {
                body = (String) messageBody;
            }

            if(StringUtils.isEmpty(body)){
                return true;
            }

            Object source = null;
            boolean isJson = true;
            // JSON is tried before XML.
            if(XmlJsonUtil.isJson(body)){
                source = XmlJsonUtil.readJson(body);
            }else if(XmlJsonUtil.isXml(body)){
                source = XmlJsonUtil.readDocument(body);
                isJson = false;
            }else{
                return true;
            }

            ApiResultCheckCalculator checkCalculator = new ApiResultCheckCalculator(source, isJson);
            // Index 0 exists because an empty list has already returned.
            checkCalculator.calculateFirst(checkConditions.get(0));

            for(int i = 1; i < checkConditions.size(); i++){
                checkCalculator.calculate(checkConditions.get(i));
            }

            result = checkCalculator.getResult();

            if(!result){
                traceLogger.info("接口["+operationCode+"]业务校验结果为异常响应，原报文为:"+ body);
                if(apiResultCheckConfig.getResponseCode() != null){
                    Integer code = apiResultCheckConfig.getResponseCode();
                    // The replacement status is recorded as a system header under this name.
                    responseMessage.addSystemHeader("$tip_response_http_state", code);
                }
                if(StringUtils.isNotEmpty(apiResultCheckConfig.getResponseBody())){
                    String responseBody = apiResultCheckConfig.getResponseBody();
                    // Placeholders are filled from the parsed original response, not from the
                    // replacement text.
                    responseBody = replaceValue(responseBody, source, isJson);
                    responseMessage.setBody(responseBody);
                }
            }
        }catch (Exception e){
            // Any failure is logged with only its message and lets the response through as normal.
            traceLogger.error("校验响应报文失败,cause {}", e.getMessage());
            return true;
        }
        return result;
    }

    /**
     * Fills placeholders in the failure body template. For JSON, "{$.error.msg}" loses its braces
     * and becomes the JSONPath "$.error.msg". For XML, "{/a/b}" becomes the XPath "/a/b". The
     * non-greedy pattern ends each placeholder at its first closing brace. For example, template
     * {"m":"{$.error.msg}"} with source {"error":{"msg":"x"}} gives {"m":"x"}.
     */
    private String replaceValue(String responseBody, Object source, boolean isJson) {
        try{
            if (isJson) {
                Pattern pattern = Pattern.compile("\\{\\$.+?\\}");

                // 获取 matcher 对象
                Matcher matcher = pattern.matcher(responseBody);
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    String match = matcher.group(0);
                    String key = match.substring(1, match.length() - 1).trim();
                    String jsonValue = XmlJsonUtil.getJsonValueByJsonPath((JSON) source, key);
                    // quoteReplacement keeps any $ and \ in the value literal. If the path finds
                    // nothing, the value is null and this throws, so the whole template is
                    // returned unchanged.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(jsonValue));
                }
                matcher.appendTail(sb);
                return sb.toString();

            } else {
                Pattern pattern = Pattern.compile("\\{\\/.+?\\}");

                // 获取 matcher 对象
                Matcher matcher = pattern.matcher(responseBody);
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    String match = matcher.group(0);
                    String key = match.substring(1, match.length() - 1).trim();
                    String xmlValue = XmlJsonUtil.getXmlValueByXpath((Document) source, key);
                    // When the value is empty, appendReplacement is skipped, so the next append or
                    // the tail copies that placeholder text as it stands.
                    if(StringUtils.isNotEmpty(xmlValue)){
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(xmlValue));
                    }
                }
                matcher.appendTail(sb);
                return sb.toString();
            }
        }catch (Exception e){
            // On any failure the template is returned unchanged.
            return responseBody;
        }
    }
}
