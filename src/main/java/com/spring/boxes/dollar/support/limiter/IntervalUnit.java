/*
 * Maps each limiter time unit onto a java.util.concurrent TimeUnit, so annotation intervals can be
 * converted to milliseconds.
 */
package com.spring.boxes.dollar.support.limiter;

import java.util.concurrent.TimeUnit;

/**
 * 限流时间单位
 *
 */
public enum IntervalUnit {

    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS),
    MINUTES(TimeUnit.MINUTES),
    HOURS(TimeUnit.HOURS),
    DAYS(TimeUnit.DAYS);

    private final TimeUnit timeUnit;

    IntervalUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    /**
     * 换算为毫秒
     */
    public long toMillis(long duration) {
        // For example, SECONDS.toMillis(2) gives 2000.
        return timeUnit.toMillis(duration);
    }

}
