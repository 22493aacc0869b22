/*
 * Optional long for log data: hasValue tells an unset value (null) apart from any number,
 * including zero.
 */
package com.symerex.common.logging;

public class LogLong {
    private Long value;

    public LogLong() {
        value = null;
    }

    public LogLong(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }
}
