/*
 * On each context refresh, finds the Redis nodes to watch: either every cluster node, or the
 * replicas the sentinel reports for the first master it lists. For each node it builds a
 * standalone Lettuce connection factory and a RedisMessageListenerContainer registered as a
 * singleton bean. Every container subscribes the single shared messageListener to keyspace events
 * for this gateway's keys and to the keyevent channels for set, del, hset and hdel. Bean names end
 * in the node's hashCode, so a later refresh skips any node whose container already exists. The
 * injected connection factory is used only to list nodes, and its connection is closed before the
 * per-node factories are built.
 */
package com.peldelia.gateway.core.config;

import com.peldelia.gateway.core.redis.RedisKeyGenerator;
import com.peldelia.gateway.util.PatternUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisClusterNode;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisSentinelConnection;
import org.springframework.data.redis.connection.RedisServer;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * <p>
 * redis key订阅监听类
 */
public class RedisConnectionFactoryApplicationListener implements ApplicationListener<ContextRefreshedEvent>, BeanFactoryAware {

    private static final Logger log = LoggerFactory.getLogger(RedisConnectionFactoryApplicationListener.class);

    @Autowired
    private DefaultListableBeanFactory beanFactory;

    @Autowired
    private RedisConnectionFactory redisConnectionFactory;

    @Autowired
    @Qualifier("com.peldelia.com.gateway.core.redis.RedisMessageListener")
    private MessageListener messageListener;

    @Autowired
    private RedisKeyGenerator keyGenerator;

    @Value("${spring.redis.password}")
    private String password;

    @Autowired
    private RedisProperties redisProperties;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // The cast throws ClassCastException for any other factory type; registerBeanDefinition
        // and registerDisposableBean below need this type.
        this.beanFactory = (DefaultListableBeanFactory) beanFactory;
    }

    /**
     * <p>设置redisConnectionFactory</p>
     *
     * @param redisConnectionFactory redisConnectionFactory
     */
    public void setRedisConnectionFactory(RedisConnectionFactory redisConnectionFactory) {
        this.redisConnectionFactory = redisConnectionFactory;
    }

    /**
     * <p>
     * 监听事件，为集群中每个节点生成对应的key订阅
     *
     * @param event ContextRefreshedEvent
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Each branch runs when its property group is non-null, and both branches can run in one
        // call.
        RedisProperties.Cluster cluster = redisProperties.getCluster();
        RedisProperties.Sentinel sentinel = redisProperties.getSentinel();
        if (cluster != null) {
            // The cluster connection is closed once the nodes have been listed.
            RedisClusterConnection clusterConnection = redisConnectionFactory.getClusterConnection();
            // The nodes are read before the close, and the loop uses only the returned node
            // values.
            Iterable<RedisClusterNode> nodes = clusterConnection.clusterGetNodes();
            clusterConnection.close();
            log.info("\u5f00\u542fredis\u96c6\u7fa4cluster\u6a21\u5f0fkey\u76d1\u542c");
            for (RedisClusterNode node : nodes) {
                // Two nodes with equal hash codes share one name, so the second of them is
                // skipped.
                String containerBeanName = "messageContainer" + node.hashCode();
                //是否存在RedisMessageListenerContainer
                if (beanFactory.containsBean(containerBeanName)) {
                    continue;
                }
                log.info("redis node is {}", node.getHost() + ":" + node.getPort());
                RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration(node.getHost(), node.getPort());
                // Every node is reached with the single spring.redis.password value.
                configuration.setPassword(password);
                LettuceConnectionFactory factory = new LettuceConnectionFactory(configuration);
                // Required when the factory is built by hand, since Spring does not initialize
                // objects it did not create; it is destroyed with the context, after its container.
                factory.afterPropertiesSet();
                beanFactory.registerDisposableBean("messageConnectionFactory" + node.hashCode(), factory);
                //创建RedisMessageListenerContainer对象
                BeanDefinitionBuilder containerBeanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(RedisMessageListenerContainer.class);
                // The ready-made factory is set as a property value, so the container uses this
                // instance and not the injected redisConnectionFactory.
                containerBeanDefinitionBuilder.addPropertyValue("connectionFactory", factory);
                containerBeanDefinitionBuilder.setScope("singleton");
                containerBeanDefinitionBuilder.setLazyInit(false);
                //注册容器
                beanFactory.registerBeanDefinition(containerBeanName, containerBeanDefinitionBuilder.getBeanDefinition());
                // getBean creates and initialises the singleton now, before any listener is added.
                RedisMessageListenerContainer container = beanFactory.getBean(containerBeanName, RedisMessageListenerContainer.class);
                //是否存在key-listener
                String listenerBeanName = "messageListener" + node.hashCode();
                if (beanFactory.containsBean(listenerBeanName)) {
                    continue;
                }
                //添加key-listener
                log.info("\u6dfb\u52a0key-listener");
                // With gateway code abc the raw pattern is __keyspace@*__:gtw[abc]*, which
                // PatternUtils.fmt rewrites before it becomes a topic.
                String gtwRedisPattern = "__keyspace@*__:gtw[" + keyGenerator.getGatewayCode() + "]*";
                container.addMessageListener(messageListener, Arrays.asList(new PatternTopic(PatternUtils.fmt(gtwRedisPattern))));
                // Keyevent channels carry the key name of every hset, hdel, set or del in any
                // database, not only gateway keys; Redis publishes these and the keyspace events
                // only when notify-keyspace-events enables them on the server.
                container.addMessageListener(messageListener, Arrays.asList(new PatternTopic("__keyevent@*__:hset"), new PatternTopic("__keyevent@*__:hdel")));
                container.addMessageListener(messageListener, Arrays.asList(new PatternTopic("__keyevent@*__:set"), new PatternTopic("__keyevent@*__:del")));
                // start subscribes to the topics added above, which is why the listeners are
                // registered first.
                container.start();
            }
        }
        if (sentinel != null) {
            log.info("\u5f00\u542fredis\u96c6\u7fa4sentinel\u6a21\u5f0fkey\u76d1\u542c");
            // In sentinel mode the replicas are watched rather than the master.
            RedisSentinelConnection sentinelConnection = redisConnectionFactory.getSentinelConnection();
            Collection<RedisServer> masters = sentinelConnection.masters();
            RedisServer master = null;
            // Only the first master in the returned collection is used.
            for (RedisServer redisServer : masters) {
                master = redisServer;
                break;
            }
            RedisNode.RedisNodeBuilder builder = new RedisNode.RedisNodeBuilder();
            if (master != null) {
                // Optional fields are copied only when set, since requireNonNull would throw on
                // them; name, host and port must be present.
                if (master.getId() != null) {
                    builder.withId(Objects.requireNonNull(master.getId()));
                }
                builder.withName(Objects.requireNonNull(master.getName()));
                builder.listeningAt(Objects.requireNonNull(master.getHost()), Objects.requireNonNull(master.getPort()));
                if (master.getType() != null) {
                    builder.promotedAs(Objects.requireNonNull(master.getType()));
                }
                if (master.getMasterId() != null) {
                    builder.replicaOf(Objects.requireNonNull(master.getMasterId()));
                }
            }
            // The replica list is fetched before the sentinel connection is closed.
            Collection<RedisServer> slaves = sentinelConnection.slaves(builder.build());
            try {
                sentinelConnection.close();
            } catch (IOException e) {
                // A close failure is only logged, and the replicas already read are still
                // processed.
                log.error("redis sentinel connection close error", e);
            }
            for (RedisServer node : slaves) {
                // Names are built as in the cluster branch, so the same containsBean check
                // prevents a second container for a name.
                String containerBeanName = "messageContainer" + node.hashCode();
                //是否存在RedisMessageListenerContainer
                if (beanFactory.containsBean(containerBeanName)) {
                    continue;
                }
                log.info("redis node is {}", node.getHost() + ":" + node.getPort());
                RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration(node.getHost(), node.getPort());
                configuration.setPassword(password);
                LettuceConnectionFactory factory = new LettuceConnectionFactory(configuration);
                // Initialised by hand as in the cluster branch; the context destroys it on
                // shutdown.
                factory.afterPropertiesSet();
                beanFactory.registerDisposableBean("messageConnectionFactory" + node.hashCode(), factory);
                //创建RedisMessageListenerContainer对象
                BeanDefinitionBuilder containerBeanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(RedisMessageListenerContainer.class);
                containerBeanDefinitionBuilder.addPropertyValue("connectionFactory", factory);
                containerBeanDefinitionBuilder.setScope("singleton");
                containerBeanDefinitionBuilder.setLazyInit(false);
                //注册容器
                beanFactory.registerBeanDefinition(containerBeanName, containerBeanDefinitionBuilder.getBeanDefinition());
                RedisMessageListenerContainer container = beanFactory.getBean(containerBeanName, RedisMessageListenerContainer.class);
                //是否存在key-listener
                String listenerBeanName = "messageListener" + node.hashCode();
                if (beanFactory.containsBean(listenerBeanName)) {
                    continue;
                }
                //添加key-listener
                log.info("\u6dfb\u52a0key-listener");
                String gtwRedisPattern = "__keyspace@*__:gtw[" + keyGenerator.getGatewayCode() + "]*";
                // Replicas get the same three subscriptions as cluster nodes.
                container.addMessageListener(messageListener, Arrays.asList(new PatternTopic(PatternUtils.fmt(gtwRedisPattern))));
                container.addMessageListener(messageListener, Arrays.asList(new PatternTopic("__keyevent@*__:hset"), new PatternTopic("__keyevent@*__:hdel")));
                container.addMessageListener(messageListener, Arrays.asList(new PatternTopic("__keyevent@*__:set"), new PatternTopic("__keyevent@*__:del")));
                container.start();
            }
        }
    }
}
