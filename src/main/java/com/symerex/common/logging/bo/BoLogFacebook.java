/*
 * Builds Facebook social log records for sign-in, sign-out and social actions, all at INFO level.
 * Every static method sets snsv to "facebook"; LogSocialAction also records the action category,
 * an ID and text through setValue. toString writes the four social pairs after the base class
 * output, whichever event it is.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.logging.LogInteger;

/**
 * BO Log for Facebook
 */
public class BoLogFacebook extends BoLog {


    /**
     * Written as snsv in every record this class produces.
     */
    public static final String SOCIAL_SERVICE_NETWORK = "facebook";

    public enum EVENT {
        SOCIAL_SIGNIN("social_signin", LEVEL.INFO),
        SOCIAL_SIGNOUT("social_signout", LEVEL.INFO),
        SOCIAL_ACTION("social_action", LEVEL.INFO);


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

    /**
     * The logged text uses hyphens where the constant names use underscores, so autopost_add is
     * written as "autopost-add".
     */
    public enum SOCIAL_ACTION {
        autopost_add("autopost-add"),
        autopost_delete("autopost-delete"),
        share("share");


        private final String text;

        SOCIAL_ACTION(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public String snsv;
    public String snsactioncategory;
    public LogInteger id;
    public String t;

    public BoLogFacebook(BoLogFacebook.EVENT event) {
        this.level = event.level.toString();
        this.event = event.text.toString();
    }

    public static void LogSocialSignedIn(){
        BoLogFacebook result = new BoLogFacebook(EVENT.SOCIAL_SIGNIN);
        result.snsv = SOCIAL_SERVICE_NETWORK;
        Log(result.toString());}

    public static void LogSocialSignedOut(){
        BoLogFacebook result = new BoLogFacebook(EVENT.SOCIAL_SIGNOUT);
        result.snsv = SOCIAL_SERVICE_NETWORK;
        Log(result.toString());}

    public static void LogSocialAction(SOCIAL_ACTION action, LogInteger actionId, String text){
        BoLogFacebook result = new BoLogFacebook(EVENT.SOCIAL_ACTION);
        result.snsv = SOCIAL_SERVICE_NETWORK;
        // action must be non-null because toString is called on it; the category comes from the
        // enum text, not from the constant name.
        result.snsactioncategory = action.toString();
        result.id = setValue(actionId);
        result.t = setValue(text);
        Log(result.toString());
     }
    /**
     * Build the string of key value pairs.
     *
     * @return String with all log values
     */
    @Override
    public String toString() {
        // Sign-in and sign-out set only snsv, so their category, id and text pairs are built from
        // null fields.
        String snsvPair = createKeyValuePair("snsv", this.snsv);
        String categoryPair = createKeyValuePair("snsactioncategory", this.snsactioncategory);
        String idPair = createKeyValuePair("id", this.id);
        String textPair = createKeyValuePair("t", this.t);
        return String.format("%s%s", super.toString(), snsvPair + categoryPair + idPair + textPair);
    }
}
