/*
 * Builds DRM log records for media and license downloads, download errors and deletes. Each static
 * method creates an instance for one EVENT constant, copies its arguments through setValue into
 * the matching fields, and logs the toString result. toString always writes all twelve keys after
 * the base class output, in an order that differs from the field declarations, so fields an event
 * does not set are written from null. The media download methods replace the current access token
 * in the URL with "REMOVED" before storing it.
 */
package com.symerex.common.logging.bo;

import com.symerex.common.logging.LogInteger;

/**
 * DRM Logs class
 */
public class BoLogDRM extends BoLog {
    protected LogInteger id;
    protected String u;
    protected LogInteger pi;
    protected LogInteger pj;
    protected String n;
    protected String pn;
    protected LogInteger d;
    protected String start;
    protected String finish;
    protected String c;
    protected String fm;
    protected String um;

    /**
     * Each constant supplies the event name written to the log and its level; the two error events
     * log at ERROR, all others at INFO.
     */
    public enum EVENT {
        DRM_MEDIA_DOWNLOAD("drm_media_download", LEVEL.INFO),
        DRM_MEDIA_DOWNLOAD_ERROR("drm_media_download_error", LEVEL.ERROR),
        DRM_MEDIA_DELETE("drm_media_delete", LEVEL.INFO),
        DRM_LICENSE_DOWNLOAD("drm_license_download", LEVEL.INFO),
        DRM_LICENSE_DOWNLOAD_ERROR("drm_license_download_error", LEVEL.ERROR),
        DRM_LICENSE_DELETE("drm_license_delete", LEVEL.INFO);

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

    public BoLogDRM(EVENT event) {
        this.level = event.level.toString();
        this.event = event.text.toString();
    }

    /**
     * Log a successful media download. The access token is removed from the URL.
     */
    public static void LogDRMMediaDownload(LogInteger id, String url, LogInteger programId, String name, String programName,
                                           LogInteger duration, String start, String finish) {

        BoLogDRM result = new BoLogDRM(EVENT.DRM_MEDIA_DOWNLOAD);
        result.id = BoLogDRM.setValue(id);
        // A null URL becomes an empty string. Otherwise every occurrence of the profile handler's
        // access token is replaced, so a URL ending "?t=abc" with token "abc" is stored as
        // "?t=REMOVED". This needs profileHandler to return a token whose access_token is
        // non-null.
        result.u = url == null ? "" : url.replace(BoLog.profileHandler.getToken().access_token, "REMOVED");
        result.pi = BoLogDRM.setValue(programId);
        result.n = BoLogDRM.setValue(name);
        result.pn = BoLogDRM.setValue(programName);
        result.d = BoLogDRM.setValue(duration);
        result.start = BoLogDRM.setValue(start);
        result.finish = BoLogDRM.setValue(finish);
        BoLog.Log(result.toString());
    }

    /**
     * Log a media download error. The access token is removed from the URL.
     */
    public static void LogDRMMediaDownloadError(LogInteger id, String url, LogInteger programId, String name, String programName,
                                                LogInteger duration, String start, String code, String failureMessage, String userMessage,
                                                String finish) {

        BoLogDRM result = new BoLogDRM(EVENT.DRM_MEDIA_DOWNLOAD_ERROR);
        result.id = BoLogDRM.setValue(id);
        // Same token replacement as in LogDRMMediaDownload.
        result.u = url == null ? "" : url.replace(BoLog.profileHandler.getToken().access_token, "REMOVED");
        result.pi = BoLogDRM.setValue(programId);
        result.n = BoLogDRM.setValue(name);
        result.pn = BoLogDRM.setValue(programName);
        result.d = BoLogDRM.setValue(duration);
        result.start = BoLogDRM.setValue(start);
        result.c = BoLogDRM.setValue(code);
        result.fm = BoLogDRM.setValue(failureMessage);
        result.um = BoLogDRM.setValue(userMessage);
        result.finish = BoLogDRM.setValue(finish);
        BoLog.Log(result.toString());
    }

    /**
     * Log a media delete.
     */
    public static void LogDRMMediaDelete(LogInteger id) {

        BoLogDRM result = new BoLogDRM(EVENT.DRM_MEDIA_DELETE);
        result.id = BoLogDRM.setValue(id);
        BoLog.Log(result.toString());
    }

    /**
     * Log a license download.
     */
    public static void LogDRMLicenseDownload(LogInteger id, String url, LogInteger programId, String name, String programName) {
        BoLogDRM result = new BoLogDRM(EVENT.DRM_LICENSE_DOWNLOAD);
        result.id = BoLogDRM.setValue(id);
        result.u = BoLogDRM.setValue(url);
        result.pi = BoLogDRM.setValue(programId);
        result.n = BoLogDRM.setValue(name);
        result.pn = BoLogDRM.setValue(programName);
        BoLog.Log(result.toString());
    }

    /**
     * Log a license download error.
     */
    public static void LogDRMLicenseDownloadError(LogInteger id, String url, LogInteger programId, String name, String programName,
                                                  String code, String failureMessage, String userMessage) {
        BoLogDRM result = new BoLogDRM(EVENT.DRM_LICENSE_DOWNLOAD_ERROR);
        result.id = BoLogDRM.setValue(id);
        result.u = BoLogDRM.setValue(url);
        result.pi = BoLogDRM.setValue(programId);
        result.n = BoLogDRM.setValue(name);
        result.pn = BoLogDRM.setValue(programName);
        result.c = BoLogDRM.setValue(code);
        result.fm = BoLogDRM.setValue(failureMessage);
        result.um = BoLogDRM.setValue(userMessage);
        BoLog.Log(result.toString());
    }

    /**
     * Log a license delete.
     */
    public static void LogDRMLicenseDelete(LogInteger id) {
        BoLogDRM result = new BoLogDRM(EVENT.DRM_LICENSE_DELETE);
        result.id = BoLogDRM.setValue(id);
        BoLog.Log(result.toString());
    }

    /**
     * Return the entire string.
     * @return String with serialized data members.
     */
    @Override
    public String toString() {
        // Keys go out as id, pi, u, pj, n, pn, d, start, finish, c, fm, um. The delete events set
        // only id, so their other pairs are built from null fields.
        String id = createKeyValuePair("id", this.id);
        String programId = createKeyValuePair("pi", this.pi);
        String url = createKeyValuePair("u", this.u);
        String programIndex = createKeyValuePair("pj", this.pj);
        String name = createKeyValuePair("n", this.n);
        String programName = createKeyValuePair("pn", this.pn);
        String duration = createKeyValuePair("d", this.d);
        String start = createKeyValuePair("start", this.start);
        String finish = createKeyValuePair("finish", this.finish);
        String code = createKeyValuePair("c", this.c);
        String failureMessage = createKeyValuePair("fm", this.fm);
        String userMessage = createKeyValuePair("um", this.um);
        return String.format("%s%s", super.toString(), id
                + programId + url + programIndex + name + programName + duration + start + finish
                + code + failureMessage + userMessage);
    }

}
