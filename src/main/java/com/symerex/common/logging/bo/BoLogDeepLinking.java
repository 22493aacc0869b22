/*
 * Logs deep-link openings at INFO and deep-link failures at ERROR. Both static methods store their
 * arguments directly in the fields, without setValue, and log the toString result, which appends
 * the dl and m pairs after the base class output. LogLinkOpened leaves m null.
 */
package com.symerex.common.logging.bo;

public class BoLogDeepLinking extends BoLog {

    public enum EVENT {
        LINK_OPENED("link_opened", LEVEL.INFO),
        LINK_ERROR("link_error", LEVEL.ERROR);

        private final String text;
        private final LEVEL level;

        EVENT(String text, LEVEL level) {
            this.text = text;
            this.level = level;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    protected String dl;
    protected String m;

    public BoLogDeepLinking(EVENT event) {
        this.level = event.level.toString();
        this.event = event.text.toString();
    }

    public static void LogLinkOpened(String deepLink){
        BoLogDeepLinking result = new BoLogDeepLinking(EVENT.LINK_OPENED);
        result.dl = deepLink;
        BoLog.Log(result.toString());}

    public static void LogLinkError(String deepLink, String message){
        BoLogDeepLinking result = new BoLogDeepLinking(EVENT.LINK_ERROR);
        result.dl = deepLink;
        result.m = message;
        BoLog.Log(result.toString());}

    @Override
    public String toString() {
        // dl is written with the three-argument createKeyValuePair and false, unlike m.
        String deepLink = createKeyValuePair("dl", this.dl, false);
        String message = createKeyValuePair("m", this.m);
        return String.format("%s%s", super.toString(), deepLink + message);
    }

}
