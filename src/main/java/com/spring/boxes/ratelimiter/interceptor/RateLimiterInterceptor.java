/*
 * Wraps each method carrying the RateLimiter annotation. It derives a limit key, picks the limiter
 * bean that matches the annotation's type, and asks that bean for one permit before letting the
 * call run. When the permit is refused, the target method is not invoked and the caller gets an
 * ApiException with the FREQUENCY status. Limiter beans are fetched from the application context
 * on every call rather than held as fields.
 */
package com.spring.boxes.ratelimiter.interceptor;

import com.spring.boxes.api.ApiException;
import com.spring.boxes.api.ApiStatus;
import com.spring.boxes.dollar.support.limiter.IntervalUnit;
import com.spring.boxes.dollar.support.limiter.LimiterType;
import com.spring.boxes.dollar.support.limiter.RateLimiter;
import com.spring.boxes.ratelimiter.RateLimiterTemplate;
import com.spring.boxes.ratelimiter.type.CounterNumberRateLimiter;
import com.spring.boxes.ratelimiter.type.SlidingWindowRateLimiter;
import com.spring.boxes.ratelimiter.type.TokenBucketRateLimiter;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.ApplicationContext;

/**
 * 限流注解处理
 *
 *
 */
@Slf4j
@Data
@NoArgsConstructor
@AllArgsConstructor
@Aspect
public class RateLimiterInterceptor {

    /**
     * Passed in through the constructor by the auto-configuration. getBean depends on it, so an
     * instance built with the no-argument constructor must have it set before any advice runs.
     */
    private ApplicationContext applicationContext;

    /**
     * @param joinPoint   切点
     * @param rateLimiter 注解
     * @apiNote 限流注解 环绕切面处理
     * @see RateLimiter
     */
    @Around(value = "@annotation(rateLimiter)")
    public Object rateLimit(ProceedingJoinPoint joinPoint, RateLimiter rateLimiter) throws Throwable {
        String key = rateLimiter.key();
        //没有自定义 key 使用切面签名
        if (StringUtils.isBlank(key)) {
            // Without a custom key, the short method signature becomes the key, e.g.
            // OrderService.create(..). All calls to that method then share one quota across every
            // instance using the same Redis.
            key = joinPoint.getSignature().toShortString();
        }
        long quota = rateLimiter.quota();
        long interval = rateLimiter.interval();
        IntervalUnit intervalUnit = rateLimiter.intervalUnit();
        RateLimiterTemplate limiterTemplate = getBean(rateLimiter.type());
        if (Objects.isNull(limiterTemplate)) {
            throw new IllegalStateException("Unable to find the implementation of RateLimiterTemplate");
        }
        // The quota is the number of permits allowed per interval in the given unit, e.g. quota
        // 10, interval 1, unit SECONDS allows ten calls per second for this key.
        boolean acquired = limiterTemplate.tryAcquire(key, quota, interval, intervalUnit);
        if (log.isDebugEnabled()) {
            log.debug("[RateLimiter] key:{} quota:{}, interval:{}, intervalUnit:{} acquired:{}", key, quota, interval, intervalUnit, acquired);
        }
        if (acquired) {
            return joinPoint.proceed();
        }
        throw new ApiException(ApiStatus.FREQUENCY);
    }

    /**
     * @param limiterType 限流类型
     * @apiNote 限流类型Bean
     * @see LimiterType
     */
    public RateLimiterTemplate getBean(LimiterType limiterType) {
        // Any type other than the three listed, including null, falls through to the token-bucket
        // bean.
        if (LimiterType.COUNT_NUMBER == limiterType) {
            return applicationContext.getBean(CounterNumberRateLimiter.class);
        } else if (LimiterType.TOKEN_BUCKET == limiterType) {
            return applicationContext.getBean(TokenBucketRateLimiter.class);
        } else if (LimiterType.SLIDING_WINDOW == limiterType) {
            return applicationContext.getBean(SlidingWindowRateLimiter.class);
        }
        //不匹配默认指向令牌桶限流
        return applicationContext.getBean(TokenBucketRateLimiter.class);
    }

}
