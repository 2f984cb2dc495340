/*
 * Builds one pooled Apache HttpClient from properties bound under
 * com.peldelia.gateway.apache.httpclient and hands it to the primary RestTemplate through an
 * HttpComponentsClientHttpRequestFactory. The pool caps total and per-route connections, reuses a
 * connection for at most the configured time to live, and never follows redirects. A daemon timer,
 * started while the client is built, evicts expired pooled connections. When the context shuts
 * down, destroy stops that timer and closes the client.
 */
package com.peldelia.gateway.core.config;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultClientConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Configures the {@link RestTemplate} instance to use Apache HttpClient.
 *
 */
@Configuration
public class ApacheHttpClientRestTemplateConfiguration {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Holds the client built by httpClient so that destroy can close it.
     */
    private CloseableHttpClient httpClient;

    /**
     * Runs on a daemon thread, so a pending eviction task never keeps the JVM running.
     */
    private Timer connectionManagerTimer = new Timer(
            "ApacheHttpClientRestTemplateConfiguration.connectionManagerTimer", true);

    @Bean
    @ConfigurationProperties("com.peldelia.gateway.apache.httpclient")
    public ApacheHttpClientProperties apacheHttpClientProperties() {
        ApacheHttpClientProperties httpClientProps = new ApacheHttpClientProperties();
        logger.info("Create {}", httpClientProps);
        return httpClientProps;
    }

    /**
     * Marked primary so that injection points asking for a RestTemplate receive this one; all its
     * requests go through the pooled client passed in.
     */
    @Bean
    @Primary
    public RestTemplate restTemplate(HttpClient httpClient) {
        RestTemplate restTemplate = new RestTemplate();
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);

        restTemplate.setRequestFactory(factory);
        return restTemplate;
    }

    @Bean
    public HttpClient httpClient(ApacheHttpClientProperties httpClientProps) {
        httpClient = httpClientBuilder(httpClientProps).build();
        return httpClient;
    }

    private HttpClientBuilder httpClientBuilder(ApacheHttpClientProperties httpClientProps) {
        // 最大的连接池
        int maxConnections = httpClientProps.getMaxConnections();
        // 最大的路由
        int maxConnectionsPerRoute = httpClientProps.getMaxConnectionsPerRoute();
        // timeToLive
        long timeToLive = httpClientProps.getTimeToLive();
        // timeToLiveUnit
        TimeUnit timeToLiveUnit = httpClientProps.getTimeToLiveUnit();
        // connectionTimeout
        int connectionTimeout = httpClientProps.getConnectionTimeout();
        // 连接池获取可用连接超时时间
        int connectionRequestTimeout = httpClientProps.getConnectionRequestTimeout();
        // 传输数据超时时间
        int socketTimeout = httpClientProps.getSocketTimeout();
        // 获取connectionTimerRepeat
        int connectionTimerRepeat = httpClientProps.getConnectionTimerRepeat();
        // 延时执行时间
        int connectionTimerDelay = 30000;

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        // 使用httpclient连接池
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(timeToLive, timeToLiveUnit);

        // 最大连接数
        connectionManager.setMaxTotal(maxConnections);
        // 路由端点连接池数量
        connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        // 设置连接池
        httpClientBuilder.setConnectionManager(connectionManager);
        // 设置连接策略
        httpClientBuilder.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // Every response gets the same keep-alive and any Keep-Alive header is ignored,
                // e.g. 60 SECONDS gives 60000 ms.
                return timeToLiveUnit.toMillis(timeToLive);
            }
        });
        // http1.1的keepAlive
        httpClientBuilder.setConnectionReuseStrategy(DefaultClientConnectionReuseStrategy.INSTANCE);
        httpClientBuilder.setConnectionTimeToLive(timeToLive, timeToLiveUnit);
        // The first eviction runs 30000 ms after the client is built and then every
        // connectionTimerRepeat ms; Timer.schedule throws IllegalArgumentException when that
        // period is zero or negative, and bean creation then fails.
        connectionManagerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 关闭过期连接
                connectionManager.closeExpiredConnections();
            }
        }, connectionTimerDelay, connectionTimerRepeat);
        // 重定向处理
        httpClientBuilder.setRedirectStrategy(new RedirectStrategy() {
            @Override
            public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
                // 3xx responses go back to the caller unchanged, so getRedirect is never reached.
                return false;
            }

            @Override
            public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
                return null;
            }
        });
        // All three timeouts are in milliseconds.
        RequestConfig requestConfig =
                RequestConfig.custom().setConnectionRequestTimeout(connectionRequestTimeout)
                        .setConnectTimeout(connectionTimeout)
                        .setSocketTimeout(socketTimeout).build();
        httpClientBuilder.setDefaultRequestConfig(requestConfig);
        logger.info("Create {}", httpClientBuilder);
        return httpClientBuilder;

    }

    @PreDestroy
    public void destroy() throws Exception {
        // The timer is cancelled before the client is closed, so no further eviction is scheduled
        // against a shut-down pool.
        connectionManagerTimer.cancel();
        if (httpClient != null) {
            httpClient.close();
        }
    }
}
