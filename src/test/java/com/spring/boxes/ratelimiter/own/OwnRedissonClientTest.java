/*
 * Checks that when the application defines its own RedissonClient, no rateLimiterRedissonClient
 * bean is created and all three limiter beans use the application's client. The component scan
 * picks up RedisConfig, which builds a single-server client from the spring.redis properties and
 * shuts it down with the context.
 */
package com.spring.boxes.ratelimiter.own;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.spring.boxes.ratelimiter.EnableRateLimiter;
import com.spring.boxes.ratelimiter.type.CounterNumberRateLimiter;
import com.spring.boxes.ratelimiter.type.SlidingWindowRateLimiter;
import com.spring.boxes.ratelimiter.type.TokenBucketRateLimiter;

import jakarta.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@SpringBootTest(classes = OwnRedissonClientTest.App.class)
class OwnRedissonClientTest {

    @SpringBootConfiguration
    @ComponentScan
    @EnableRateLimiter
    static class App {
    }

    /**
     * A nested configuration in the scanned package, so App's component scan registers this
     * client.
     */
    @Configuration
    static class RedisConfig {
        @Bean(destroyMethod = "shutdown")
        RedissonClient appRedissonClient(@Value("redis://${spring.redis.host}:${spring.redis.port}") String address,
                                         @Value("${spring.redis.password}") String password) {
            Config config = new Config();
            // The address and password are set separately here, unlike the URL-embedded password
            // used in RateLimiterTest.
            config.useSingleServer().setAddress(address).setPassword(password);
            return Redisson.create(config);
        }
    }

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private RedissonClient appRedissonClient;

    @Test
    void limitersUseTheApplicationsClient() {
        // Once the application supplies a client, the limiter's own named client bean must not
        // exist.
        assertFalse(applicationContext.containsBean("rateLimiterRedissonClient"));
        assertSame(appRedissonClient, applicationContext.getBean(TokenBucketRateLimiter.class).getRedissonClient());
        assertSame(appRedissonClient, applicationContext.getBean(SlidingWindowRateLimiter.class).getRedissonClient());
        CounterNumberRateLimiter counter = applicationContext.getBean(CounterNumberRateLimiter.class);
        assertSame(appRedissonClient, counter.getRedissonClient());
        // A real acquire shows the shared client reaches Redis; the nanoTime suffix keeps the key
        // unused, so quota 1 grants.
        assertTrue(counter.tryAcquire("own:" + System.nanoTime(), 1, 1));
    }

}
