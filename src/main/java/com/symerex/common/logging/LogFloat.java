/*
 * Optional float for log data: hasValue tells an unset value (null) apart from a real number.
 */
package com.symerex.common.logging;

public class LogFloat {
    private Float value;

    public LogFloat() {
        value = null;
    }

    public LogFloat(Float value) {
        this.value = value;
    }

    public Float getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }
}
