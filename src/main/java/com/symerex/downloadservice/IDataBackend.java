package com.symerex.downloadservice;

import com.symerex.downloadservice.message.Error;
import com.symerex.downloadservice.message.Request;
import com.symerex.downloadservice.message.Settings;
import com.symerex.downloadservice.message.Status;

/**
 * Storage behind DownloadServiceProxy: the service status, the ordered request queue, the settings
 * and the errors. Requests are identified by their destination.
 */
public interface IDataBackend {

    /**
     * Never null. The request list of the status is the queue order.
     */
    Status status();

    void setStatus(Status status);

    /**
     * Appends the request to the end of the queue. A request whose destination is already queued
     * is left as it is.
     */
    void addRequest(Request request);

    /**
     * Moves the queued request with the same destination to position order (0 is the head).
     * Returns false when it is not queued or order is out of range.
     */
    boolean reorderRequest(Request request, int order);

    /**
     * The queued request for destination, or null.
     */
    Request request(String destination);

    void removeRequest(Request request);

    /**
     * The queued requests in order, head first. Never null.
     */
    Request[] listRequests();

    /**
     * Replaces the queued request with the same destination. Returns false when it is not queued.
     */
    boolean updateRequest(Request request);

    /**
     * Null until settings are set.
     */
    Settings settings();

    void setSettings(Settings settings);

    void addError(Error error);

    /**
     * The errors in the order they were added. Never null.
     */
    Error[] listErrors();

    void removeError(Error error);
}
