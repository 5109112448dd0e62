/*
 * Token-bucket limiter built on Redisson's RRateLimiter. Each key gets a distributed limiter whose
 * rate is quota permits per interval, shared across all clients (RateType.OVERALL), and each call
 * takes one permit without waiting. The annotation's own unit enum is mapped to Redisson's unit
 * enum before the rate is set.
 */
package com.spring.boxes.ratelimiter.type;

import com.spring.boxes.dollar.support.limiter.IntervalUnit;
import com.spring.boxes.ratelimiter.RateLimiterTemplate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;

/**
 * 令牌桶限流
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TokenBucketRateLimiter implements RateLimiterTemplate {

    /**
     * redis 客户端
     */
    private RedissonClient redissonClient;

    @Override
    public boolean tryAcquire(String key, long quota, long interval) {
        return tryAcquire(key, quota, interval, IntervalUnit.SECONDS);
    }

    @Override
    public boolean tryAcquire(String key, long quota, long interval, IntervalUnit intervalUnit) {
        final RRateLimiter rateLimiter = redissonClient.getRateLimiter(key);
        // trySetRate stores a rate only when none exists yet for the key, so later calls with a
        // different quota or interval keep the first configuration.
        rateLimiter.trySetRate(RateType.OVERALL, quota, interval, toIntervalUnit(intervalUnit));
        // Non-blocking: returns false at once when no permit is available.
        return rateLimiter.tryAcquire();
    }

    public RateIntervalUnit toIntervalUnit(IntervalUnit intervalUnit) {
        switch (intervalUnit) {
            case MILLISECONDS:
                return RateIntervalUnit.MILLISECONDS;
            case SECONDS:
                return RateIntervalUnit.SECONDS;
            case MINUTES:
                return RateIntervalUnit.MINUTES;
            case HOURS:
                return RateIntervalUnit.HOURS;
            case DAYS:
                return RateIntervalUnit.DAYS;
            default:
                throw new IllegalArgumentException("Unsupported IntervalUnit: " + intervalUnit);
        }
    }

}
