/*
 * Integration tests for the Redis-backed limiters. A Spring context with rate limiting enabled
 * wraps LimitedService's annotated methods, and the three limiter beans are also called directly.
 * All tests share Redis database 2, which is flushed before each test so every quota starts fresh.
 * The timing tests use short millisecond windows and Thread.sleep to step past them, so they rely
 * on wall-clock delays. The acquire helper turns repeated tryAcquire calls into a list of grants
 * for compact assertions.
 */
package com.spring.boxes.ratelimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.spring.boxes.api.ApiException;
import com.spring.boxes.api.ApiStatus;
import com.spring.boxes.dollar.support.limiter.IntervalUnit;
import com.spring.boxes.dollar.support.limiter.LimiterType;
import com.spring.boxes.dollar.support.limiter.RateLimiter;
import com.spring.boxes.ratelimiter.type.CounterNumberRateLimiter;
import com.spring.boxes.ratelimiter.type.SlidingWindowRateLimiter;
import com.spring.boxes.ratelimiter.type.TokenBucketRateLimiter;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RScript;
import org.redisson.api.RType;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Database 2 keeps limiter keys apart from database 0; keysLandInConfiguredDatabase checks that
 * database 0 stays untouched.
 */
@SpringBootTest(classes = RateLimiterTest.App.class, properties = "spring.rate-limiter.redisson.database=2")
class RateLimiterTest {

    @Configuration
    @EnableRateLimiter
    static class App {
        @Bean
        LimitedService limitedService() {
            return new LimitedService();
        }
    }

    /**
     * Calls go through the injected bean, so the limiter can refuse them before the body runs;
     * runs counts only the calls that reached the body.
     */
    static class LimitedService {
        private final AtomicInteger runs = new AtomicInteger();

        public int runs() {
            return runs.get();
        }

        /**
         * Two calls per minute with the default token-bucket type and no key, so the key comes
         * from the method signature.
         */
        @RateLimiter(quota = 2, interval = 1, intervalUnit = IntervalUnit.MINUTES)
        public void blankKey() {
            runs.incrementAndGet();
        }

        /**
         * One call per minute on a fixed key, so the Redis type of the counter's key can be
         * checked below.
         */
        @RateLimiter(key = "aspect:counter", quota = 1, interval = 1, intervalUnit = IntervalUnit.MINUTES, type = LimiterType.COUNT_NUMBER)
        public void counter() {
        }

        /**
         * One call per minute on its own key, so the Redis type of the sliding window's key can be
         * checked below.
         */
        @RateLimiter(key = "aspect:sliding", quota = 1, interval = 1, intervalUnit = IntervalUnit.MINUTES, type = LimiterType.SLIDING_WINDOW)
        public void sliding() {
        }
    }

    @Resource
    private LimitedService limitedService;
    @Resource
    private RedissonClient rateLimiterRedissonClient;
    @Resource
    private TokenBucketRateLimiter tokenBucketRateLimiter;
    @Resource
    private CounterNumberRateLimiter counterNumberRateLimiter;
    @Resource
    private SlidingWindowRateLimiter slidingWindowRateLimiter;
    @Value("redis://:${spring.redis.password}@${spring.redis.host}:${spring.redis.port}")
    private String addressWithPassword;

    @BeforeEach
    void flush() {
        // FLUSHDB clears only the database this client is connected to, which resets every bucket,
        // counter and window between tests.
        rateLimiterRedissonClient.getKeys().flushdb();
    }

    @Test
    void annotatedMethodRunsUpToQuotaThenIsRefused() {
        limitedService.blankKey();
        limitedService.blankKey();
        // The third call exceeds quota 2 and is refused with FREQUENCY before the body runs, so
        // runs stays at 2.
        ApiException refused = assertThrows(ApiException.class, limitedService::blankKey);
        assertEquals(ApiStatus.FREQUENCY, refused.getApiStatus());
        assertEquals(2, limitedService.runs());
        // A blank key is the short method signature; the type picks the bean, seen by the key's
        // Redis type: token bucket a hash, counter a string, sliding window a sorted set.
        limitedService.counter();
        limitedService.sliding();
        // RType.MAP is Redisson's type for a hash, and OBJECT is its type for a plain string
        // value.
        assertEquals(RType.MAP, rateLimiterRedissonClient.getKeys().getType("LimitedService.blankKey()"));
        assertEquals(RType.OBJECT, rateLimiterRedissonClient.getKeys().getType("aspect:counter"));
        assertEquals(RType.ZSET, rateLimiterRedissonClient.getKeys().getType("aspect:sliding"));
        // Each method already used its single grant just above, so this second call is refused.
        assertThrows(ApiException.class, limitedService::counter);
        assertThrows(ApiException.class, limitedService::sliding);
    }

    @Test
    void tokenBucketGrantsQuotaPerInterval() throws InterruptedException {
        // Quota 2 per 300 ms: two grants, then the third call within the same interval is refused.
        assertEquals(List.of(true, true, false), acquire(() -> tokenBucketRateLimiter.tryAcquire("token", 2, 300, IntervalUnit.MILLISECONDS), 3));
        // Sleeping 400 ms, past the 300 ms interval, lets the bucket refill.
        Thread.sleep(400);
        assertTrue(tokenBucketRateLimiter.tryAcquire("token", 2, 300, IntervalUnit.MILLISECONDS));
        // The three-argument overload omits the unit; with quota 1 the second call is refused.
        assertEquals(List.of(true, false), acquire(() -> tokenBucketRateLimiter.tryAcquire("token-seconds", 1, 60), 2));
        // toIntervalUnit must map each IntervalUnit, in declaration order, to the Redisson unit of
        // the same name.
        assertEquals(List.of(RateIntervalUnit.MILLISECONDS, RateIntervalUnit.SECONDS, RateIntervalUnit.MINUTES, RateIntervalUnit.HOURS, RateIntervalUnit.DAYS),
                List.of(IntervalUnit.values()).stream().map(tokenBucketRateLimiter::toIntervalUnit).toList());
    }

    @Test
    void counterGrantsQuotaPerFixedWindow() throws InterruptedException {
        // Quota 3 per 300 ms fixed window: calls four and five are both refused.
        assertEquals(List.of(true, true, true, false, false), acquire(() -> counterNumberRateLimiter.tryAcquire("counter", 3, 300, IntervalUnit.MILLISECONDS), 5));
        // Once the 300 ms window has expired, the counter restarts and grants again.
        Thread.sleep(400);
        assertTrue(counterNumberRateLimiter.tryAcquire("counter", 3, 300, IntervalUnit.MILLISECONDS));
    }

    @Test
    void slidingWindowGrantsOnceAnEarlierRequestLeftTheInterval() throws InterruptedException {
        // Trace with quota 3 over 600 ms: one grant at t=0, then at about t=300 two more grants
        // fit and the third call is refused.
        assertTrue(slidingWindowRateLimiter.tryAcquire("sliding", 3, 600, IntervalUnit.MILLISECONDS));
        Thread.sleep(300);
        assertEquals(List.of(true, true, false), acquire(() -> slidingWindowRateLimiter.tryAcquire("sliding", 3, 600, IntervalUnit.MILLISECONDS), 3));
        // At about t=700 the t=0 request is older than 600 ms, but the two grants from about t=300
        // still count.
        Thread.sleep(400);
        // Only the first request has left the window: one grant, then refused again.
        assertEquals(List.of(true, false), acquire(() -> slidingWindowRateLimiter.tryAcquire("sliding", 3, 600, IntervalUnit.MILLISECONDS), 2));
    }

    @Test
    void keysLandInConfiguredDatabase() {
        counterNumberRateLimiter.tryAcquire("database", 1, 60);
        // The script switches database inside Redis and then checks the key there; ARGV[1] is the
        // database index.
        String exists = "redis.call('select', ARGV[1]) return redis.call('exists', KEYS[1])";
        RScript script = rateLimiterRedissonClient.getScript(StringCodec.INSTANCE);
        assertEquals(1L, (Long) script.eval(RScript.Mode.READ_ONLY, exists, RScript.ReturnType.INTEGER, List.of("database"), "2"));
        // The same key is absent from database 0, so the limiter wrote only to the configured
        // database.
        assertEquals(0L, (Long) script.eval(RScript.Mode.READ_ONLY, exists, RScript.ReturnType.INTEGER, List.of("database"), "0"));
    }

    @Test
    void startsWithoutPasswordProperties() {
        // A separate context gets only an address with the password embedded in the URL, and no
        // password property, yet must still connect; the nanoTime suffix keeps the key unused, so
        // the first acquire is granted.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(PropertyPlaceholderAutoConfiguration.class))
                .withUserConfiguration(App.class)
                .withPropertyValues("spring.rate-limiter.redisson.address=" + addressWithPassword)
                .run(context -> assertTrue(context.getBean(CounterNumberRateLimiter.class).tryAcquire("no-password:" + System.nanoTime(), 1, 1)));
    }

    /**
     * Calls the limiter the given number of times in order and collects each result; for example,
     * quota 2 over 3 calls gives [true, true, false].
     */
    private static List<Boolean> acquire(java.util.function.BooleanSupplier limiter, int times) {
        return java.util.stream.IntStream.range(0, times).mapToObj(i -> limiter.getAsBoolean()).toList();
    }

}
