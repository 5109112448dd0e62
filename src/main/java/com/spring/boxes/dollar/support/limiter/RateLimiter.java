package com.spring.boxes.dollar.support.limiter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 限流注解
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RateLimiter {

    /**
     * 资源，为空时使用方法签名
     */
    String key() default "";

    /**
     * 限制次数
     */
    long quota();

    /**
     * 时间间隔
     */
    long interval();

    /**
     * 时间单位
     */
    IntervalUnit intervalUnit() default IntervalUnit.SECONDS;

    /**
     * 限流类型
     */
    LimiterType type() default LimiterType.TOKEN_BUCKET;

}
