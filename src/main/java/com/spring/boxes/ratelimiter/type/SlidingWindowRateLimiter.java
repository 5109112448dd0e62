/*
 * Sliding-window limiter: a Redis sorted set per key stores the millisecond timestamp of each
 * granted request. On every call, entries older than one interval are dropped, and the request is
 * granted while fewer than the quota remain. Time comes from Redis's TIME command, so all
 * application instances share the server's clock.
 */
package com.spring.boxes.ratelimiter.type;

import com.spring.boxes.dollar.ValueUtils;
import com.spring.boxes.dollar.support.limiter.IntervalUnit;
import com.spring.boxes.ratelimiter.RateLimiterTemplate;

import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

/**
 * 滑动限流模板
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SlidingWindowRateLimiter implements RateLimiterTemplate {

    /**
     * redis 客户端
     */
    private RedissonClient redissonClient;
    /**
     * 滑动窗口限流 分布式Lua脚本
     */
    public static String SLIDING_WINDOW_LUA_SCRIPT =
            "local currentTime = redis.call('TIME') "
                    + "local windowStart = currentTime[1] * 1000 + currentTime[2] / 1000 - ARGV[2] "
                    + "redis.call('ZREMRANGEBYSCORE', KEYS[1], 0, windowStart) "
                    + "local requestCount = redis.call('ZCARD', KEYS[1]) "
                    + "if requestCount < tonumber(ARGV[1]) then "
                    + "    redis.call('ZADD', KEYS[1], currentTime[1] * 1000 + currentTime[2] / 1000, currentTime[1] * 1000 + currentTime[2] / 1000) "
                    + "    redis.call('EXPIRE', KEYS[1], ARGV[2]) "
                    + "    return 1 "
                    + "else "
                    + "    return 0 "
                    + "end";

    @Override
    public boolean tryAcquire(String key, long rate, long rateInterval) {
        return tryAcquire(key, rate, rateInterval, IntervalUnit.SECONDS);
    }

    @Override
    public boolean tryAcquire(String key, long rate, long rateInterval, IntervalUnit intervalTimeUnit) {
        // Quota and interval are passed as strings and converted inside the script. For example,
        // quota 5 over 1 second sends 5 and 1000. At server time 10000 ms the script removes
        // entries scored up to 9000, counts the rest, and adds 10000 if fewer than 5 remain.
        Long result = redissonClient.getScript(StringCodec.INSTANCE).eval(RScript.Mode.READ_WRITE,
                SLIDING_WINDOW_LUA_SCRIPT,
                RScript.ReturnType.INTEGER,
                Collections.singletonList(key), String.valueOf(rate), String.valueOf(intervalTimeUnit.toMillis(rateInterval)));
        return ValueUtils.val(result) == 1;
    }

}
