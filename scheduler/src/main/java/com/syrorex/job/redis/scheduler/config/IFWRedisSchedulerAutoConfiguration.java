/*
 * Sets up a Redis-backed task scheduler when ifw.job.config.enable is true or absent. After
 * injection, init builds a RedisTemplate from RedisSchedulerJobProperty and wraps it in a
 * RedisTemplateDriver. It hands every injected IFWJob bean to one IFWTaskTriggerListener, then
 * configures, starts and records a RedisTaskScheduler. createRedisTemplate is called directly by
 * init and is also exposed as the jobRedisTemplate bean. The redisTaskSchedulers list is the only
 * state shared with the ContextClosedEvent handler, which stops whatever that list holds at
 * shutdown.
 */
package com.syrorex.job.redis.scheduler.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.github.davidmarquis.redisscheduler.RedisTaskScheduler;
import com.github.davidmarquis.redisscheduler.drivers.spring.RedisTemplateDriver;
import com.syrorex.job.redis.scheduler.IFWJob;
import com.syrorex.job.redis.scheduler.IFWTaskTriggerListener;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.CollectionUtils;

@Configuration
@ConditionalOnProperty(prefix = "ifw.job.config", value = "enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(RedisSchedulerJobProperty.class)
public class IFWRedisSchedulerAutoConfiguration implements ApplicationListener<ContextClosedEvent> {
    private static final Logger log = LoggerFactory.getLogger(IFWRedisSchedulerAutoConfiguration.class);

    /**
     * Required binding; RedisSchedulerJobProperty rejects a missing host, password or
     * applicationName before it can be injected here.
     */
    @Autowired
    private RedisSchedulerJobProperty redisSchedulerJobProperty;
    /**
     * With required = false the field stays null when no IFWJob beans exist;
     * CollectionUtils.isEmpty in init treats null and an empty list alike.
     */
    @Autowired(required = false)
    private List<IFWJob> ifwJobs;

    /**
     * Filled only by init and drained by onApplicationEvent; init adds at most one scheduler per
     * call.
     */
    private List<RedisTaskScheduler> redisTaskSchedulers = new ArrayList<>();

    @PostConstruct
    public void init(){
        // Returning here skips both the template and the scheduler, so the list stays empty and
        // the close handler does nothing.
        if(CollectionUtils.isEmpty(ifwJobs)){
            log.warn("There is no job need to start.");
            return;
        }
        final RedisTemplate redisTemplate = createRedisTemplate();
        RedisTaskScheduler scheduler = new RedisTaskScheduler(
                new RedisTemplateDriver(redisTemplate),
                new IFWTaskTriggerListener(ifwJobs));
        // Retry count, scheduler name and polling delay all come from the bound properties and are
        // set before start() so the scheduler runs with them from the outset.
        scheduler.setMaxRetriesOnConnectionFailure(redisSchedulerJobProperty.getMaxRetriesOnConnectionFailure());
        scheduler.setSchedulerName(redisSchedulerJobProperty.getApplicationName());
        scheduler.setPollingDelayMillis(redisSchedulerJobProperty.getPollingDelayMillis());
        scheduler.start();
        log.info("Succeed to Start job client.");
        // Added only after start() returns; if start() throws, the scheduler is never tracked and
        // so is never stopped on close.
        redisTaskSchedulers.add(scheduler);
    }

    @Bean(value = "jobRedisTemplate")
    public RedisTemplate createRedisTemplate(){
        JedisConnectionFactory redisConnectionFactory = new JedisConnectionFactory();
        redisConnectionFactory.setHostName(redisSchedulerJobProperty.getHost());
        redisConnectionFactory.setPort(redisSchedulerJobProperty.getPort());
        redisConnectionFactory.setDatabase(redisSchedulerJobProperty.getDatabase());
        redisConnectionFactory.setPassword(redisSchedulerJobProperty.getPassword());
        redisConnectionFactory.setUseSsl(redisSchedulerJobProperty.isSsl());
        // Duration is converted to whole milliseconds and narrowed to int: the default 60 s gives
        // 60000. A timeout beyond Integer.MAX_VALUE ms (about 24.8 days) wraps when cast.
        redisConnectionFactory.setTimeout((int) redisSchedulerJobProperty.getTimeout().toMillis());

        RedisTemplate redisTemplate = new RedisTemplate();
        Jackson2JsonRedisSerializer jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer(Object.class);
        ObjectMapper om = new ObjectMapper();
        // ANY visibility on every accessor lets Jackson read and write fields directly, even where
        // no getters or setters exist.
        om.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        // NON_FINAL default typing stores class names in the JSON for non-final types. The
        // validator accepts only subtypes whose class name starts with "com.syrorex.", so reading
        // other polymorphic types fails.
        om.activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubType("com.syrorex.").build(),
                ObjectMapper.DefaultTyping.NON_FINAL);
        jackson2JsonRedisSerializer.setObjectMapper(om);
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(jackson2JsonRedisSerializer);
        redisTemplate.setHashValueSerializer(jackson2JsonRedisSerializer);
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        return redisTemplate;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        // Stops every scheduler that init recorded; when init returned early the list is empty and
        // nothing is stopped.
        if(!CollectionUtils.isEmpty(redisTaskSchedulers)){
            redisTaskSchedulers.stream().forEach(redisTaskScheduler -> {
                redisTaskScheduler.stop();
            });
        }
    }
}
