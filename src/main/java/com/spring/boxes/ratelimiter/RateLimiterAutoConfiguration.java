/*
 * Builds the Redis-backed rate-limiting beans when the Redisson classes are on the classpath: one
 * Redisson client configured from the bound properties, three limiter implementations that share
 * it, and the aspect that applies them to annotated methods. Each bean is skipped if the context
 * already holds one of the same type, so an application can supply its own. Aspect proxying is
 * switched on here so that the interceptor bean actually wraps annotated methods.
 */
package com.spring.boxes.ratelimiter;

import com.spring.boxes.ratelimiter.interceptor.RateLimiterInterceptor;
import com.spring.boxes.ratelimiter.properties.RateLimiterProperties;
import com.spring.boxes.ratelimiter.type.CounterNumberRateLimiter;
import com.spring.boxes.ratelimiter.type.SlidingWindowRateLimiter;
import com.spring.boxes.ratelimiter.type.TokenBucketRateLimiter;

import jakarta.annotation.Resource;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 限流自动配置
 *
 *
 */
@Configuration
@EnableAspectJAutoProxy
@ConditionalOnClass({Config.class, RedisClient.class})
@EnableConfigurationProperties({RateLimiterProperties.class})
public class RateLimiterAutoConfiguration {

    // Bound from the spring.rate-limiter.redisson settings and read only when the client bean is
    // built.
    @Resource
    private RateLimiterProperties rateLimiterProperties;
    @Resource
    private ApplicationContext applicationContext;

    /**
     * 滑动窗口限流器
     */
    @ConditionalOnMissingBean
    @Bean
    public SlidingWindowRateLimiter slidingWindowRateLimiter(RedissonClient rateLimiterRedissonClient) {
        // The client is injected, so all three limiters share one connection pool: this
        // configuration's client, or the application's own when it defines one.
        return new SlidingWindowRateLimiter(rateLimiterRedissonClient);
    }

    /**
     * 令牌桶限流器
     */
    @ConditionalOnMissingBean
    @Bean
    public TokenBucketRateLimiter tokenBucketRateLimiter(RedissonClient rateLimiterRedissonClient) {
        return new TokenBucketRateLimiter(rateLimiterRedissonClient);
    }

    /**
     * 计数器限流器
     */
    @ConditionalOnMissingBean
    @Bean
    public CounterNumberRateLimiter counterNumberRateLimiter(RedissonClient rateLimiterRedissonClient) {
        return new CounterNumberRateLimiter(rateLimiterRedissonClient);
    }

    /**
     * @apiNote redisson client
     */
    @ConditionalOnMissingBean
    @Bean(destroyMethod = "shutdown")
    public RedissonClient rateLimiterRedissonClient() {
        Config config = new Config();
        config.useSingleServer()
                .setAddress(rateLimiterProperties.getAddress())
                .setTimeout(rateLimiterProperties.getTimeout())
                .setConnectionPoolSize(rateLimiterProperties.getConnectionPoolSize())
                .setConnectionMinimumIdleSize(rateLimiterProperties.getConnectionMinimumIdleSize())
                .setDatabase(rateLimiterProperties.getDatabase())
                .setPassword(rateLimiterProperties.getPassword());
        // The client is closed through its shutdown method when the context closes, as declared on
        // the bean.
        return Redisson.create(config);
    }

    /**
     * 限流注解拦截器
     */
    @ConditionalOnMissingBean
    @Bean
    public RateLimiterInterceptor rateLimiterInterceptor() {
        // The interceptor looks up limiter beans from the context on each call, so it uses any
        // replacement beans an application registers.
        return new RateLimiterInterceptor(applicationContext);
    }

}
