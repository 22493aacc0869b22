/*
 * Optional integer for log data: hasValue tells an unset value (null) apart from any number,
 * including zero.
 */
package com.symerex.common.logging;

public class LogInteger {
    private Integer value;

    public LogInteger() {
        value = null;
    }

    public LogInteger(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }
}
