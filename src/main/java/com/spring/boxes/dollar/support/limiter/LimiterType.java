package com.spring.boxes.dollar.support.limiter;

/**
 * 限流类型
 *
 */
public enum LimiterType {

    /**
     * 计数器限流
     */
    COUNT_NUMBER,
    /**
     * 令牌桶限流
     */
    TOKEN_BUCKET,
    /**
     * 滑动窗口限流
     */
    SLIDING_WINDOW

}
