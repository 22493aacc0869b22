package com.symerex.common.resources.bo;

/**
 * One row of the cache table: the request (URL, plus the body for POST), the file holding its
 * response, the file size, and valability, the time in ms (System.currentTimeMillis) at which the
 * entry expires.
 */
public class BoCache {
    private String request;
    private String filename;
    private long filesize;
    private long valability;

    public BoCache() {
    }

    public BoCache(String request, String filename, long filesize, long valability) {
        this.request = request;
        this.filename = filename;
        this.filesize = filesize;
        this.valability = valability;
    }

    /**
     * True once the expiry time has passed.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > valability;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public long getValability() {
        return valability;
    }

    public void setValability(long valability) {
        this.valability = valability;
    }
}
