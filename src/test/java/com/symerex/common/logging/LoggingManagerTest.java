package com.symerex.common.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.symerex.client.tv.AppHost;
import com.symerex.common.backend.DataServerBase;
import com.symerex.common.logging.bo.BoLogApplication;
import com.symerex.common.resources.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/**
 * Analytics logs: the loggers' records go through the queue files to the log server; a
 * record the server does not take stays queued and goes out once it does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingManagerTest {

    @Test
    public void recordsReachTheLogServerAndRefusedOnesStayQueued() {
        AppHost.launch();
        Application app = RuntimeEnvironment.getApplication();
        String session = "sid=" + SharedPreferencesHandler.getSessionID(app) + "&";
        assertTrue(AppHost.waitFor(() -> logged(session, "event=app_ready&"), 30000));

        String logServer = DataServerBase.BACKEND_LOGGING;
        try {
            // a path the log server answers with 404
            DataServerBase.BACKEND_LOGGING = BackendServer.BASE + "logs-closed";
            BoLogApplication.LogApplicationError(new LogBoolean(false), "log_server_closed", "kept while refused");
            assertTrue(AppHost.waitFor(() -> queued("c=log_server_closed&"), 10000));
            LoggingManager.getInstance(app).sendGeneralLogs();
            assertTrue(queued("c=log_server_closed&"));
            assertFalse(logged(session, "c=log_server_closed&"));
        } finally {
            DataServerBase.BACKEND_LOGGING = logServer;
        }
        assertTrue(AppHost.waitFor(() -> logged(session, "c=log_server_closed&") && !queued("c=log_server_closed&"), 20000));
    }

    /** Whether a record on the log server holds every part. */
    private static boolean logged(String... parts) {
        for (String record : BackendServer.logRecords()) {
            boolean all = true;
            for (String part : parts) {
                all &= record.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Whether a record in the general queue file holds the text. */
    @SuppressWarnings("unchecked")
    private static boolean queued(String text) {
        List<String> queue = new ArrayList<String>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(LoggingManager.GENERAL_LOGGING_QUEUE))) {
            queue = (List<String>) in.readObject();
        } catch (Exception e) {
            // not written yet
        }
        for (String record : queue) {
            if (record.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
