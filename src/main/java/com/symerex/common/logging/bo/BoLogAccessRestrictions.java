/*
 * Logs an app_access event describing an access restriction (geo, blackout, roaming, device or
 * video) on top of BoLog's common fields. LogAccessRestrictions builds the record, fills its
 * fields through setValue and queues it with BoLog.Log, and toString appends its pairs after the
 * base pairs.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.logging.LogBoolean;

public class BoLogAccessRestrictions extends BoLog {

    public static enum EVENT {
        /**
         * text becomes the event field and level the LEVEL constant's name.
         */
        APP_ACCESS("app_access", LEVEL.CORE);

        private final String text;
        private final LEVEL level;

        EVENT(String _text, LEVEL _level) {
            this.text = _text;
            this.level = _level;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }


    public static enum rtyp_value {GEO, BLACKOUT, ROAMING, DEVICE, VIDEO}

    protected String rtyp;
    protected String res;
    protected String c;
    protected String m;
    protected LogBoolean visible;

    public BoLogAccessRestrictions(EVENT event) {
        super();
        this.level = event.level.toString();
        this.event = event.text.toString();
    }

    /**
     * rtyp must not be null because its toString is called directly; null strings and a null
     * visible are turned into values that log as NA.
     */
    public static void LogAccessRestrictions(rtyp_value rtyp, String res, String c, String m, LogBoolean visible) {
        BoLogAccessRestrictions logRtrn = new BoLogAccessRestrictions(EVENT.APP_ACCESS);
        logRtrn.rtyp = rtyp.toString();
        logRtrn.res = setValue(res);
        logRtrn.c = setValue(c);
        logRtrn.m = setValue(m);
        logRtrn.visible = setValue(visible);
        Log(logRtrn.toString());
    }

    @Override
    public String toString() {
        String key_value_pairs = "";
        key_value_pairs += createKeyValuePair("rtyp", rtyp);
        key_value_pairs += createKeyValuePair("res", res);
        key_value_pairs += createKeyValuePair("c", c);
        key_value_pairs += createKeyValuePair("m", m);
        key_value_pairs += createKeyValuePair("visible", visible);
        // Base pairs come first, so the output ends with ...sip=...&rtyp=...&visible=...&, and Log
        // strips the final "&".
        key_value_pairs = String.format("%s%s", super.toString(), key_value_pairs);
        return key_value_pairs;
    }
}
