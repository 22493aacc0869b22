/*
 * Optional boolean for log data: hasValue tells an unset value (null) apart from true or false.
 */
package com.symerex.common.logging;

public class LogBoolean {
    private Boolean value;

    public LogBoolean() {
        value = null;
    }

    public LogBoolean(Boolean value) {
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }
}
