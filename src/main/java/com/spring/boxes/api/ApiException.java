/*
 * Runtime exception that carries an ApiStatus and uses the status name as its message.
 */
package com.spring.boxes.api;

import lombok.Getter;

/**
 * 接口异常
 *
 */
@Getter
public class ApiException extends RuntimeException {

    private final ApiStatus apiStatus;

    public ApiException(ApiStatus apiStatus) {
        super(apiStatus.name());
        this.apiStatus = apiStatus;
    }

}
