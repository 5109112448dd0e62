/*
 * Fixed-window counter: a Redis key holds the number of permits handed out and expires one
 * interval after the window's first request, after which counting restarts. The Lua script runs
 * atomically in Redis, so concurrent callers on several instances cannot both take the last
 * permit.
 */
package com.spring.boxes.ratelimiter.type;

import com.spring.boxes.dollar.ValueUtils;
import com.spring.boxes.dollar.support.limiter.IntervalUnit;
import com.spring.boxes.ratelimiter.RateLimiterTemplate;

import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

/**
 * 计数器限流
 *
 */
@Slf4j
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CounterNumberRateLimiter implements RateLimiterTemplate {

    /**
     * redis 客户端
     */
    private RedissonClient redissonClient;
    /**
     * 计数限流 分布式Lua脚本
     */
    public final static String COUNT_NUMBER_LUA_SCRIPT = "local current = redis.call('get', KEYS[1]) "
            + "if not current then "
            + "   redis.call('set', KEYS[1], 1, 'PX', ARGV[2]) "
            + "   return 1 "
            + "elseif tonumber(current) < tonumber(ARGV[1]) then "
            + "   redis.call('incr', KEYS[1]) "
            + "   return tonumber(current) + 1 "
            + "else "
            + "   return -1 "
            + "end";

    @Override
    public boolean tryAcquire(String key, long quota, long interval) {
        return tryAcquire(key, quota, interval, IntervalUnit.SECONDS);
    }

    @Override
    public boolean tryAcquire(String key, long quota, long interval, IntervalUnit intervalTimeUnit) {
        // The script returns the new count, or -1 once the quota is reached. For example, quota 3
        // yields 1, 2, 3 and then -1 until the key expires. INCR keeps the key's existing expiry,
        // so later calls do not extend the window.
        Long count = redissonClient.getScript(StringCodec.INSTANCE).eval(RScript.Mode.READ_WRITE,
                COUNT_NUMBER_LUA_SCRIPT,
                RScript.ReturnType.INTEGER, Collections.singletonList(key), quota, intervalTimeUnit.toMillis(interval));
        // 脚本超限返回 -1，否则返回当前计数
        return ValueUtils.val(count) > 0;
    }

}
