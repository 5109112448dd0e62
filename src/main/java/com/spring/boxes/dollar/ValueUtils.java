/*
 * Static helper that turns a null Long into 0 and otherwise unboxes it.
 */
package com.spring.boxes.dollar;

/**
 * 取值工具
 *
 */
public final class ValueUtils {

    private ValueUtils() {
    }

    /**
     * null 取 0
     */
    public static long val(Long value) {
        return value == null ? 0L : value;
    }

}
