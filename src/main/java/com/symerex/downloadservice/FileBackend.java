/*
 * Keeps the download queue, settings and errors as XML message files, with the status file as the
 * only record of which requests are queued and in what order. Each request operation reads the
 * status, copies its key array into a LinkedList with _keys, edits that copy and writes a new
 * Status back with the same active flag. A request file therefore counts only while its key is in
 * that list. Reads go through _open and a message constructor, turning a missing or unparseable
 * file into null (or a default Status), while writes report failure as false.
 */
package com.symerex.downloadservice;

import android.content.Context;
import android.text.TextUtils;

import com.symerex.downloadservice.message.Error;
import com.symerex.downloadservice.message.Marshallable;
import com.symerex.downloadservice.message.Request;
import com.symerex.downloadservice.message.Settings;
import com.symerex.downloadservice.message.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

/**
 * IDataBackend kept in XML files under the app's private "downloadservice" folder, each written
 * with the message's own marshall and read back with its InputStream constructor:
 * <ul>
 * <li>status.xml: the Status. Its request list is the queue order, one key per request.</li>
 * <li>settings.xml: the Settings.</li>
 * <li>requests/KEY.xml: one Request. KEY is the URL-encoded destination, so it holds no space and
 * a destination finds its file directly.</li>
 * <li>errors/N.xml: one Error. N is the time it was added in milliseconds, so names sort in
 * adding order.</li>
 * </ul>
 * Every call reads or writes the files; DownloadServiceProxy caches the reads.
 */
public class FileBackend implements IDataBackend {
    private static final String SUFFIX = ".xml";

    private File mStatusFile;
    private File mSettingsFile;
    private File mRequestDir;
    private File mErrorDir;

    /**
     * getDir creates the private folder when needed, and the two subfolders are made here up front
     * so that a later _write into them does not fail on a missing parent; mkdirs returning false
     * because they already exist is ignored.
     */
    public FileBackend(Context context) {
        File dir = context.getDir("downloadservice", Context.MODE_PRIVATE);

        mStatusFile = new File(dir, "status" + SUFFIX);
        mSettingsFile = new File(dir, "settings" + SUFFIX);
        mRequestDir = new File(dir, "requests");
        mErrorDir = new File(dir, "errors");
        mRequestDir.mkdirs();
        mErrorDir.mkdirs();
    }

    // ///////////////////////////////////////////////////////
    // Status
    // ///////////////////////////////////////////////////////

    public Status status() {
        InputStream in = _open(mStatusFile);

        if (null != in) {
            try {
                // A parse failure is logged and, like a missing file, falls through to the default
                // Status below, so status() never returns null; the finally closes the stream on
                // both paths.
                return new Status(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                _close(in);
            }
        }

        // nothing stored yet: the service starts active with an empty queue
        return new Status(true, (LinkedList<String>) null);
    }

    public void setStatus(Status status) {
        _write(mStatusFile, status);
    }

    // ///////////////////////////////////////////////////////
    // Requests
    // ///////////////////////////////////////////////////////

    public void addRequest(Request request) {
        Status status = status();
        LinkedList<String> keys = _keys(status);
        String key = _key(request.destination());

        // The key comes from the destination alone, so a second request for an already queued
        // destination is dropped here whatever its other fields hold, rather than replacing the
        // first.
        if (keys.contains(key)) {
            DownloadService.Log("[Download Service] Already queued: "
                    + request.destination());
            return;
        }

        // The request file is written before its key joins the list, so a failed write leaves the
        // queue unchanged and a key is only listed once its file exists.
        if (_write(_requestFile(key), request)) {
            keys.add(key);
            setStatus(new Status(status.active(), keys));
        }
    }

    public boolean reorderRequest(Request request, int order) {
        Status status = status();
        LinkedList<String> keys = _keys(status);
        String key = _key(request.destination());

        // Short-circuit order matters: the range is checked against the full queue before remove
        // runs. With keys [a,b,c], order 0 to 2 is accepted and 3 is refused.
        if (order < 0 || order >= keys.size() || !keys.remove(key))
            return false;

        // After the removal the list is one shorter, and LinkedList.add accepts index == size:
        // moving a to 2 in [a,b,c] gives [b,c] then [b,c,a].
        keys.add(order, key);
        setStatus(new Status(status.active(), keys));

        return true;
    }

    public Request request(String destination) {
        String key = _key(destination);

        // A leftover request file whose key is no longer listed is not returned.
        if (!_keys(status()).contains(key))
            return null;

        // Can still be null when the listed key's file is missing or fails to parse.
        return _readRequest(key);
    }

    public void removeRequest(Request request) {
        Status status = status();
        LinkedList<String> keys = _keys(status);
        String key = _key(request.destination());

        // The status is rewritten only if the key was listed, but the file is deleted either way,
        // which also clears a request file left without a key.
        if (keys.remove(key))
            setStatus(new Status(status.active(), keys));

        _requestFile(key).delete();
    }

    public Request[] listRequests() {
        Vector<Request> requests = new Vector<Request>();

        // Walks the status array, so the result is in queue order; keys whose file is missing or
        // unreadable are skipped, so the array can be shorter than the queue.
        for (String key : status().requestList()) {
            Request request = _readRequest(key);

            if (null != request)
                requests.add(request);
        }

        return requests.toArray(new Request[requests.size()]);
    }

    public boolean updateRequest(Request request) {
        String key = _key(request.destination());

        // An unlisted destination is refused, so this never adds to the queue; an accepted write
        // replaces the whole file.
        if (!_keys(status()).contains(key))
            return false;

        return _write(_requestFile(key), request);
    }

    // ///////////////////////////////////////////////////////
    // Settings
    // ///////////////////////////////////////////////////////

    public Settings settings() {
        InputStream in = _open(mSettingsFile);

        // Unlike status(), there is no default here: absent or unparseable settings give null.
        if (null == in)
            return null;

        try {
            return new Settings(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            _close(in);
        }
    }

    public void setSettings(Settings settings) {
        _write(mSettingsFile, settings);
    }

    // ///////////////////////////////////////////////////////
    // Errors
    // ///////////////////////////////////////////////////////

    public void addError(Error error) {
        long n = System.currentTimeMillis();

        // Wall-clock milliseconds name the file; when that name is taken, for example by two
        // errors in the same millisecond, n is bumped until free, so 1000.xml taken gives
        // 1001.xml.
        while (new File(mErrorDir, n + SUFFIX).exists())
            n++;

        _write(new File(mErrorDir, n + SUFFIX), error);
    }

    public Error[] listErrors() {
        Vector<Error> errors = new Vector<Error>();

        for (File file : _errorFiles()) {
            Error error = _readError(file);

            if (null != error)
                errors.add(error);
        }

        return errors.toArray(new Error[errors.size()]);
    }

    /**
     * Deletes the first stored error with the same url, destination, code and message.
     */
    public void removeError(Error error) {
        for (File file : _errorFiles()) {
            Error stored = _readError(file);

            // TextUtils.equals treats two nulls as equal, so errors without a url, destination or
            // message still match each other.
            if (null != stored && TextUtils.equals(stored.url(), error.url())
                    && TextUtils.equals(stored.destination(), error.destination())
                    && stored.errorCode() == error.errorCode()
                    && TextUtils.equals(stored.errorMessage(), error.errorMessage())) {
                file.delete();
                // Stops at the first match, so identical errors stored twice go one per call, the
                // oldest first because _errorFiles sorts by name.
                return;
            }
        }
    }

    // ///////////////////////////////////////////////////////
    // Internal Methods
    // ///////////////////////////////////////////////////////

    private static LinkedList<String> _keys(Status status) {
        // Copied into a new LinkedList because the list from Arrays.asList is fixed-size and
        // backed by the Status's array; the copy takes add and remove without touching it.
        return new LinkedList<String>(Arrays.asList(status.requestList()));
    }

    private static String _key(String destination) {
        try {
            // URL encoding turns a path such as /sdcard/a b.mp4 into %2Fsdcard%2Fa+b.mp4, a single
            // file name with no slash.
            return URLEncoder.encode(destination, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new RuntimeException(e);
        }
    }

    private File _requestFile(String key) {
        return new File(mRequestDir, key + SUFFIX);
    }

    private Request _readRequest(String key) {
        InputStream in = _open(_requestFile(key));

        if (null == in)
            return null;

        try {
            return new Request(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            _close(in);
        }
    }

    private File[] _errorFiles() {
        File[] files = mErrorDir.listFiles();

        // listFiles gives null when the folder is missing or unreadable; that becomes an empty
        // array so callers can loop without a check.
        if (null == files)
            return new File[0];

        // File sorts by path name as text; while the millisecond names have the same number of
        // digits, that order is adding order.
        Arrays.sort(files);
        return files;
    }

    private Error _readError(File file) {
        InputStream in = _open(file);

        if (null == in)
            return null;

        try {
            return new Error(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            _close(in);
        }
    }

    /**
     * Null when the file does not exist or cannot be opened.
     */
    private static InputStream _open(File file) {
        // Checked first so that a file that was never written gives null without a logged
        // exception.
        if (!file.exists())
            return null;

        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void _close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean _write(File file, Marshallable message) {
        try {
            // FileOutputStream truncates an existing file, so each write replaces the whole
            // message; the finally closes the stream even when marshall throws, and an IOException
            // from either step is returned as false.
            OutputStream out = new FileOutputStream(file);
            try {
                message.marshall(out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
