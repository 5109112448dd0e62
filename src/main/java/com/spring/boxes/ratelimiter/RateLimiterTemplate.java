package com.spring.boxes.ratelimiter;

import com.spring.boxes.dollar.support.limiter.IntervalUnit;

/**
 * 限流模板
 *
 */
public interface RateLimiterTemplate {

    /**
     * 限流器
     *
     * @param key              资源
     * @param rate             限制次数
     * @param rateInterval     时间，如：60
     * @param intervalTimeUnit 时间单位
     */
    boolean tryAcquire(String key, long rate, long rateInterval, IntervalUnit intervalTimeUnit);

    /**
     * 使用秒为单位限流
     *
     * @param key          资源
     * @param rate         限制次数
     * @param rateInterval 时间，单位 {@link IntervalUnit#SECONDS}
     */
    boolean tryAcquire(String key, long rate, long rateInterval);

}
