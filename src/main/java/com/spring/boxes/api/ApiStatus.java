package com.spring.boxes.api;

/**
 * 接口状态
 *
 */
public enum ApiStatus {

    /**
     * 请求过于频繁
     */
    FREQUENCY

}
