/*
 * Starts one extra Netty server per port listed as JSON in Redis, each sharing the application's
 * HttpHandler. Ports whose type code marks HTTPS get SSL when a stored credential carries an SSL
 * config. The same stored credential also customizes the main web server factory, but only when
 * its status is open. Before SSL is applied, the credential's certificate type may put extra
 * security providers at the front of the JVM provider list. correctionSsl then turns empty strings
 * into nulls and resolves store and certificate names to files under the keystore folder of the
 * working directory.
 */
package com.peldelia.gateway.config;

import com.alibaba.fastjson.JSON;
import com.peldelia.gateway.common.GatewayStatus;
import com.peldelia.gateway.core.model.GatewayCredential;
import com.peldelia.gateway.core.model.GatewayPorts;
import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.JsonUtils;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.jetbrains.annotations.NotNull;
import org.openeuler.BGMJCEProvider;
import org.openeuler.BGMJSSEProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.netty.NettyReactiveWebServerFactory;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.server.reactive.HttpHandler;

/**
 * GatewayPortsConfiguration 类，用于配置和启动HTTP/HTTPS服务器端口。
 * 该类通过读取Redis中的配置，动态地根据端口和SSL证书配置开启HTTP或HTTPS服务。
 * 同时，它管理安全提供者和SSL证书的配置。
 */
@Configuration
public class GatewayPortsConfiguration {
    private static final Logger log = LoggerFactory.getLogger(GatewayPortsConfiguration.class);

    // 注入用于处理HTTP请求的HttpHandler
    @Autowired
    private HttpHandler httpHandler;

    // 注入用于生成Redis键的RedisKeyGenerator
    @Autowired
    private RedisKeyGenerator keyGenerator;

    // 注入用于操作Redis的StringRedisTemplate
    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * 启动服务器方法，该方法在应用启动时执行。
     * 该方法从Redis中读取端口配置和SSL证书，创建相应的HTTP或HTTPS服务器。
     */
    @PostConstruct
    public void start() {
        String portsKey = keyGenerator.gatewayPortsPattern();  // 获取Redis中端口配置的key
        String sslKey = keyGenerator.gatewayCredentialPattern(); // 获取Redis中SSL证书的key

        // 如果Redis中存在端口配置，则继续处理
        if (Boolean.TRUE.equals(redisTemplate.hasKey(portsKey))) {
            // 从Redis中获取端口配置列表
            List<GatewayPorts> list = JSON.parseArray(redisTemplate.opsForValue().get(portsKey), GatewayPorts.class);
            GatewayCredential credential = null;
            // Both stay null when no credential or SSL config is stored; HTTPS ports then start
            // without SSL, since ssl is applied only when set.
            Ssl ssl = null;
            // 如果Redis中存在SSL证书配置，则获取并初始化SSL配置
            if (Boolean.TRUE.equals(redisTemplate.hasKey(sslKey))) {
                // 将从Redis获取的SSL证书配置转换为Java对象
                credential = JsonUtils.toObject(redisTemplate.opsForValue().get(sslKey), GatewayCredential.class);
                // Unlike the container customizer, this path does not check the credential status
                // before using its SSL config.
                if (credential != null && credential.getSslConfig() != null) {
                    // Providers are installed before any server below starts, so the TLS setup of
                    // those servers can find them.
                    initSecurityProvider(credential);
                    ssl = credential.getSslConfig();
                }
            }
            // 遍历端口配置列表，创建对应的HTTP或HTTPS服务器
            if (list != null && !list.isEmpty()) {
                // Each entry gets its own factory and server. A port value that isn't a number
                // throws NumberFormatException out of start, leaving the later ports unstarted.
                for (GatewayPorts port : list) {
                    // 创建Netty反应式Web服务器工厂，并指定端口
                    NettyReactiveWebServerFactory factory = new NettyReactiveWebServerFactory(Integer.parseInt(port.getGatewayPort()));

                    // 如果端口类型是HTTPS，并且SSL证书配置存在，则配置SSL
                    if (GatewayStatus.HTTPS_PORT.getCode().equals(port.getTypeCode())) {
                        if (ssl != null) {
                            // The same Ssl object is corrected again for every HTTPS port.
                            // Repeating this is harmless because getKeystorePath returns an
                            // already resolved path unchanged, so the folder is not prefixed
                            // twice.
                            correctionSsl(ssl); // 修正SSL配置
                            factory.setSsl(ssl); // 为工厂设置SSL配置
                        }

                    }
                    // 获取并启动Web服务器实例
                    WebServer webServer = factory.getWebServer(httpHandler);
                    // The WebServer is started here and not held in any field.
                    webServer.start();

                }
            }
        }
    }

    /**
     * 定义一个Bean，用于自定义Web服务器工厂。
     * 该方法根据Redis中存储的SSL证书配置对Web服务器工厂进行配置。
     *
     * @return WebServerFactoryCustomizer，用于定制Web服务器工厂
     */
    @Bean
    public WebServerFactoryCustomizer<ConfigurableWebServerFactory> containerCustomizer() {
        // The key is resolved once when the bean is created, while Redis is read again each time
        // customize is called.
        return new WebServerFactoryCustomizer<ConfigurableWebServerFactory>() {
            String key = keyGenerator.gatewayCredentialPattern();  // 获取SSL证书配置的key

            // A missing key yields null from Redis, and the JSON helper returns null for it, which
            // leaves the container untouched.
            @Override
            public void customize(ConfigurableWebServerFactory container) {
                // 从Redis中获取SSL证书配置
                GatewayCredential credential = JsonUtils.toObject(redisTemplate.opsForValue().get(key), GatewayCredential.class);

                // 如果SSL证书配置存在并且状态为开启，则配置SSL
                if (credential != null && credential.getSslConfig() != null && GatewayStatus.STATUS_OPEN.getCode().equals(credential.getStatus())) {
                    // This runs only when the status equals the open code; otherwise the container
                    // keeps whatever SSL setting it already had.
                    initSecurityProvider(credential); // 初始化安全提供者
                    Ssl ssl = credential.getSslConfig();

                    correctionSsl(ssl); // 修正SSL配置
                    container.setSsl(ssl); // 为Web服务器工厂设置SSL配置
                }
            }
        };
    }

    /**
     * 根据证书类型初始化安全提供者。
     * 在不同证书类型下使用不同的安全提供者来支持SSL/TLS功能。
     *
     * @param credential GatewayCredential 包含证书类型信息的对象
     */
    public static void initSecurityProvider(GatewayCredential credential) {
        // A null or unrecognised certificate type installs no provider, leaving the JVM's
        // providers as they are.
        if (credential.getCertificateType() != null) {
            // 如果证书类型为华为毕昇，则初始化毕昇的安全提供者
            if (credential.getCertificateType().equals(GatewayStatus.HUAWEI_BISHENG.getCode())) {
                initBishengSecurityProvider();
            } else if (credential.getCertificateType().equals(GatewayStatus.GUOMI_LABORATORY.getCode())) {
                // 如果证书类型为国密实验室，则初始化国密的安全提供者
                initGuomiSecurityProvider();
            }
        }
    }

    /**
     * 初始化华为毕昇的安全提供者。
     * 该方法插入两个安全提供者：BGMJCEProvider和BGMJSSEProvider。
     */
    public static void initBishengSecurityProvider() {
        // Positions 1 and 2 put these ahead of every existing provider. Inserting a provider whose
        // name is already installed returns -1 and changes nothing, so the repeated calls from
        // start and the customizer add no duplicates.
        Security.insertProviderAt(new BGMJCEProvider(), 1); // 插入BGMJCEProvider安全提供者
        Security.insertProviderAt(new BGMJSSEProvider(), 2); // 插入BGMJSSEProvider安全提供者
    }

    /**
     * 初始化国密实验室的安全提供者。
     * 该方法通过反射加载并插入两个安全提供者：GMJCE和GMJSSE。
     */
    public static void initGuomiSecurityProvider() {
        // The classes are loaded by name, so they are needed on the classpath only when this type
        // is chosen. If loading fails, the stack trace is printed and the method returns without
        // adding the provider.
        try {
            // 通过反射加载GMJCE和GMJSSE安全提供者并插入到安全提供者链中
            Security.insertProviderAt((Provider) Class.forName("cn.gmssl.jce.provider.GMJCE").newInstance(),
                    1);
            // If the first provider was inserted but this one fails, the first stays installed.
            Security.insertProviderAt((Provider) Class.forName("cn.gmssl.jsse.provider.GMJSSE").newInstance(),
                    2);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace(); // 打印异常信息
        }
    }

    /**
     * 修正SSL配置，处理证书路径等问题。
     * 该方法检查和修正SSL配置中的不合理字段，并将密钥库和信任库的证书路径设置为正确的地址。
     *
     * @param ssl SSL配置对象
     */
    public static void correctionSsl(Ssl ssl) {
        // 处理SSL配置中的空值或无效值
        if (ssl.getKeyAlias() != null) {
            // Each check of this kind maps an empty string to null, so the server treats that
            // option as unset rather than as an empty value.
            if ("".equals(ssl.getKeyAlias())) {
                ssl.setKeyAlias(null);
            }
        }

        if (ssl.getKeyPassword() != null) {
            if ("".equals(ssl.getKeyPassword())) {
                ssl.setKeyPassword(null);
            }
        }

        if (ssl.getClientAuth() != null) {
            if ("".equals(ssl.getClientAuth().name())) {
                ssl.setClientAuth(null);
            }
        }

        // 处理密钥库路径
        if (ssl.getKeyStore() != null) {
            if ("".equals(ssl.getKeyStore())) {
                ssl.setKeyStore(null);
            } else {
                // A bare name such as server.jks becomes the absolute path of keystore/server.jks
                // under the working directory.
                String keystorePath = getKeystorePath(ssl.getKeyStore());
                ssl.setKeyStore(keystorePath); // 设置密钥库路径
            }
        }

        // 处理TLS协议
        if (ssl.getEnabledProtocols() != null) {
            // A single blank entry drops the whole protocol list, so the server falls back to its
            // default protocols.
            if (Arrays.asList(ssl.getEnabledProtocols()).contains("")) {
                ssl.setEnabledProtocols(null);
            }
        }

        if (ssl.getKeyStorePassword() != null) {
            if ("".equals(ssl.getKeyStorePassword())) {
                ssl.setKeyStorePassword(null);
            }
        }

        if (ssl.getKeyStoreType() != null) {
            if ("".equals(ssl.getKeyStoreType())) {
                ssl.setKeyStoreType(null);
            }
        }

        if (ssl.getKeyStoreProvider() != null) {
            if ("".equals(ssl.getKeyStoreProvider())) {
                ssl.setKeyStoreProvider(null);
            }
        }

        // 处理信任库路径
        if (ssl.getTrustStore() != null) {
            if ("".equals(ssl.getTrustStore())) {
                ssl.setTrustStore(null);
            } else {
                String keystorePath = getKeystorePath(ssl.getTrustStore());
                // The trust store path and password are also set as JVM-wide javax.net.ssl
                // properties. They therefore affect default SSL contexts created later anywhere in
                // the process.
                System.setProperty("javax.net.ssl.trustStore", keystorePath);
                ssl.setTrustStore(keystorePath); // 设置信任库路径
            }
        }

        if (ssl.getTrustStorePassword() != null) {
            if ("".equals(ssl.getTrustStorePassword())) {
                ssl.setTrustStorePassword(null);
            } else {
                System.setProperty("javax.net.ssl.trustStorePassword", ssl.getTrustStorePassword());
            }
        }

        if (ssl.getTrustStoreType() != null) {
            if ("".equals(ssl.getTrustStoreType())) {
                ssl.setTrustStoreType(null);
            }
        }

        if (ssl.getTrustStoreProvider() != null) {
            if ("".equals(ssl.getTrustStoreProvider())) {
                ssl.setTrustStoreProvider(null);
            }
        }

        // 处理证书路径
        if (ssl.getCertificate() != null) {
            if ("".equals(ssl.getCertificate())) {
                ssl.setCertificate(null);
            } else {
                String keystorePath = getKeystorePath(ssl.getCertificate());
                ssl.setCertificate(keystorePath); // 设置证书路径
            }
        }

        if (ssl.getCertificatePrivateKey() != null) {
            if ("".equals(ssl.getCertificatePrivateKey())) {
                ssl.setCertificatePrivateKey(null);
            }
        }

        // 处理信任证书路径
        if (ssl.getTrustCertificate() != null) {
            if ("".equals(ssl.getTrustCertificate())) {
                ssl.setTrustCertificate(null);
            } else {
                String keystorePath = getKeystorePath(ssl.getTrustCertificate());
                ssl.setTrustCertificate(keystorePath); // 设置信任证书路径
            }
        }

        if (ssl.getTrustCertificatePrivateKey() != null) {
            if ("".equals(ssl.getTrustCertificatePrivateKey())) {
                ssl.setTrustCertificatePrivateKey(null);
            }
        }

        // 处理加密套件
        if (ssl.getCiphers() != null) {
            // An empty cipher array becomes null, so the default cipher list applies instead of
            // none.
            if (ssl.getCiphers().length == 0) {
                ssl.setCiphers(null);
            }
        }

        // After all other fields are handled, the protocol is forced to TLS, overwriting any
        // stored value.
        ssl.setProtocol("TLS"); // 设置TLS协议
    }

    /**
     * 根据证书名称返回证书文件的绝对路径。
     * 如果指定的路径不存在，则自动创建该路径。
     *
     * @param fileName 证书文件的名称
     * @return 证书文件的完整绝对路径
     */
    @NotNull
    private static String getKeystorePath(String fileName) {

        // 获取存储证书的文件夹路径
        File keystoreDir = new File(System.getProperty("user.dir"), "keystore");
        String keystorePath = keystoreDir.getAbsolutePath();
        // A path that an earlier correction already resolved is kept as it is.
        if (fileName.startsWith(keystorePath + File.separator)) {
            // Returning early here is what makes correctionSsl safe to run more than once on the
            // same Ssl object.
            return fileName;
        }

        // 如果路径不存在，则创建路径
        File file = new File(keystorePath);
        // Creates the keystore folder in the working directory if it is absent; the named file
        // itself is not checked for existence.
        if (!file.exists()) {
            file.mkdir(); // 创建文件夹
        }
        // For example, with working directory /opt/gw and name server.jks, the result is
        // /opt/gw/keystore/server.jks.
        keystorePath += (File.separator + fileName);
        log.debug("====这是密钥库的真实地址=======>" + keystorePath);

        return keystorePath;
    }
}
