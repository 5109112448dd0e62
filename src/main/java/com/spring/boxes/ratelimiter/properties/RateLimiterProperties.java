package com.spring.boxes.ratelimiter.properties;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 限流配置
 *
 *
 */
@Getter
@Setter
@ConfigurationProperties(prefix = RateLimiterProperties.PREFIX)
public class RateLimiterProperties {

    public static final String PREFIX = "spring.rate-limiter.redisson";

    /**
     * 超时时间（优先级高于 <code>Spring Redis</code> 属性）
     */
    @Value("${spring.rate-limiter.redisson.timeout:${spring.redis.timeout:3000}}")
    private int timeout;

    /**
     * 连接 dns 地址
     */
    @Value("${spring.rate-limiter.redisson.address:redis://${spring.redis.host}:${spring.redis.port}}")
    private String address;

    /**
     * 限流 redis 库
     */
    @Value("${spring.rate-limiter.redisson.database:${spring.redis.database:0}}")
    private int database;

    /**
     * 限流 redis 连接池大小
     */
    @Value("${spring.rate-limiter.redisson.connectionPoolSize:${spring.lock.redisson.connection-pool-size:${spring.redis.pool.maxIdle:${spring.redis.pool.max-idle:16}}}}")
    private int connectionPoolSize;

    /**
     * 限流 redis 最小空闲连接数
     */
    @Value("${spring.rate-limiter.redisson.connectionMinimumIdleSize:${spring.lock.redisson.connection-minimum-idle-size:${spring.redis.pool.minIdle:${spring.redis.pool.min-idle:4}}}}")
    private int connectionMinimumIdleSize;

    /**
     * 限流 redis 密码
     */
    @Value("${spring.rate-limiter.redisson.password:${spring.redis.password:#{null}}}")
    private String password;

}
