package com.symerex.common.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.symerex.common.backend.DataServerBase;
import com.symerex.common.bo.BoShowBase;
import com.symerex.common.logging.LogInteger;
import com.symerex.common.logging.bo.BoLogFacebook;
import com.symerex.common.utils.IProfileHandler;

import java.util.Arrays;

/**
 * The app's Facebook session and the share of a show.
 */
public class Utility {

    /**
     * Permission a share needs; the session is opened with it when a share finds it not open.
     */
    private static final String[] PUBLISH_PERMISSIONS = new String[] {"publish_actions"};

    /** The app's Facebook session, kept as the SDK's active session. */
    public static Session mSession;

    /** Session state callback of the Facebook settings row (log in / log out). */
    public static Session.StatusCallback mSessionStateListener;

    /** Session state callback of the last share, which shares once the session opens. */
    public static Session.StatusCallback mPublishSessionStateListener;

    /**
     * Shares the show on the user's Facebook wall. With the session open the show is shared at
     * once; otherwise the session is opened for publishing and the show is shared when it opens.
     * The read permissions the callers give are those of the log in; a share asks for the publish
     * permission.
     */
    public static void shareOnWall(final Activity activity, IProfileHandler profileHandler, final BoShowBase show,
                                   String[] permissions) {
        if (mSession == null || mSession.isClosed()) {
            mSession = new Session.Builder(activity).build();
            Session.setActiveSession(mSession);
            // the settings row follows this session too
            if (mSessionStateListener != null) {
                mSession.addCallback(mSessionStateListener);
            }
        }

        if (mSession.isOpened()) {
            share(activity, show);
            return;
        }

        if (mPublishSessionStateListener != null) {
            mSession.removeCallback(mPublishSessionStateListener);
        }
        mPublishSessionStateListener = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (state == SessionState.OPENED) {
                    share(activity, show);
                }
            }
        };
        mSession.addCallback(mPublishSessionStateListener);

        Session.OpenRequest openRequest = new Session.OpenRequest(activity);
        openRequest.setPermissions(Arrays.asList(PUBLISH_PERMISSIONS));
        mSession.openForPublish(openRequest);
    }

    /**
     * Hands the show's Facebook page (its Open Graph video resource) to the share sheet, then logs
     * the share.
     */
    private static void share(Activity activity, BoShowBase show) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, show.name);
        intent.putExtra(Intent.EXTRA_TEXT, String.format(DataServerBase.FACEBOOK_VIDEO_RESOURCE, show.id));
        activity.startActivity(Intent.createChooser(intent, show.name));

        BoLogFacebook.LogSocialAction(BoLogFacebook.SOCIAL_ACTION.share, new LogInteger(), show.name);
    }
}
