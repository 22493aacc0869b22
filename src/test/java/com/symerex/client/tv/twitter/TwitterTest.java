/*
 * Signs in to Twitter from a movie's detail page and posts a tweet. The test reaches Night Train
 * through the movies section, taps its tweet button and takes the browser intent aimed at the
 * backend's OAuth authenticate page. It loads that page without following redirects and hands the
 * redirect's callback URI back to the activity as a new intent. It then expects a TwitterActivity
 * intent, opens that screen and checks the prefilled text. Finally it posts and checks that
 * BackendServer recorded exactly that tweet.
 */
package com.symerex.client.tv.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.TwitterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

import standin.backend.BackendServer;

/**
 * Twitter: the tweet button of a movie's detail page signs in through OAuth (the browser
 * comes back to the app's callback), then the tweet built from the show is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    @Test
    public void detailTweetSignsInThroughTheCallbackAndPostsTheShow() throws Exception {
        MainActivity activity = AppHost.launch();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).contains("All Channels | 4"), 30000));
        AppHost.openSection(activity, "id_movies");
        assertTrue(AppHost.waitFor(() -> AppHost.guideRows(activity).contains("Night Train | Cinema One"), 30000));
        AppHost.clickRow(activity, "Night Train");
        // A one-element array lets the wait's lambda store the view it finds.
        View[] tweet = new View[1];
        assertTrue(AppHost.waitFor(() -> (tweet[0] = AppHost.guideRowView(activity, R.id.movie_detail_twitter)) != null, 20000));
        tweet[0].performClick();

        // the browser: Twitter's sign-in page sends it back to the app's callback
        Intent signIn = nextStartedActivity(app, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertTrue(signIn.getDataString(), signIn.getDataString().startsWith(BackendServer.BASE + "twitter/oauth/authenticate"));
        HttpURLConnection page = (HttpURLConnection) new URL(signIn.getDataString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        assertTrue(callback, callback.startsWith("tmo-oauthflow-twitter://callback?"));
        // Delivering the callback through onNewIntent stands for the browser reopening the app at
        // its callback scheme.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));

        Intent preview = nextStartedActivity(app,
                i -> i.getComponent() != null && TwitterActivity.class.getName().equals(i.getComponent().getClassName()));
        // Sign-in has to be recorded by the time the tweet screen is requested.
        assertTrue(TwitterUtils2.isConnected(app));
        // setup takes the screen through create, start and resume, so its views are filled in.
        TwitterActivity tweetScreen = Robolectric.buildActivity(TwitterActivity.class, preview).setup().get();
        String text = "Watching the movie Night Train on SymeRex TV #SymeRexTV";
        assertEquals(text, ((EditText) tweetScreen.findViewById(R.id.eb_twitter_post)).getText().toString());
        // Taking the count first lets the test find the new tweet at that index.
        int tweets = BackendServer.tweets().size();
        tweetScreen.findViewById(R.id.button_accept).performClick();
        assertEquals(tweets + 1, BackendServer.tweets().size());
        assertEquals(text, BackendServer.tweets().get(tweets));
        // A successful post finishes the tweet screen.
        assertTrue(tweetScreen.isFinishing());
    }

    /** The next activity the app starts that is the one looked for. */
    private static Intent nextStartedActivity(Application app, Predicate<Intent> wanted) {
        // A one-element array lets the lambda keep the match across polls.
        Intent[] found = new Intent[1];
        assertTrue(AppHost.waitFor(() -> {
            // Each poll removes one intent from the queue, and an intent that fails the predicate
            // is dropped for good.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && wanted.test(next)) {
                found[0] = next;
            }
            return found[0] != null;
        }, 20000));
        return found[0];
    }
}
