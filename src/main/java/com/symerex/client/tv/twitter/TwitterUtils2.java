/*
 * Runs the Twitter login and posting flow through one static twitter4j client that every method
 * shares. initTwitter should run first: it opens the preferences, builds the client with the
 * consumer credentials and restores a saved access token. loginUser either restores that token or
 * fetches a request token and opens the browser. connectTwitter later trades the kept request
 * token and the verifier for an access token and saves it. tweetPreview opens TwitterActivity for
 * the stored show, or starts the login when no token is saved.
 */
package com.symerex.client.tv.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.TwitterActivity;
import com.symerex.common.bo.BoShowBase;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterUtils2
{

	private static SharedPreferences mSharedPreferences;
	private static Twitter twitter;
	private static RequestToken requestToken;
	private static BoShowBase show;

	public static boolean isConnected(Context context)
	{
		mSharedPreferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, 0);
		return mSharedPreferences.getString(Constants.PREF_ACCESS_TOKEN, null) != null;
	}

	public static void askOAuth(Context context)
	{
		loginUser(context);
	}

	/**
	 * This relies on mSharedPreferences having been set by an earlier isConnected, initTwitter or
	 * loginUser call. Removing the saved pair makes isConnected return false.
	 */
	public static void disconnectTwitter()
	{
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.remove(Constants.PREF_ACCESS_TOKEN);
		e.remove(Constants.PREF_ACCESS_TOKEN_SECRET);
		e.commit();
		if (twitter != null)
		{
			twitter.setOAuthAccessToken(null);
		}
	}

	/**
	 * Runs authoriseNewUser on a background thread, then waits in task.get() until it finishes, so
	 * the result returns synchronously. Any exception from get yields false.
	 */
	public static boolean connectTwitter(final String token, final String oauthVerifier)
	{

		final AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params)
			{
				return authoriseNewUser(oauthVerifier);
			}
		}.execute();

		boolean isLogged = false;

		try
		{
			isLogged = task.get();
		}
		catch (Exception e)
		{

		}

		return isLogged;

	}

	/**
	 * Waits for the background post the same way connectTwitter does. A TwitterException or a
	 * failed get returns false.
	 */
	public static boolean sendTweet(final String msg)
	{

		final AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params)
			{
				try
				{
					twitter.updateStatus(msg);
					return true;
				}
				catch (TwitterException e)
				{
					e.printStackTrace();
					return false;
				}
			}
		}.execute();

		boolean isPosted = false;
		try
		{
			isPosted = task.get();
		}
		catch (Exception e)
		{

		}
		return isPosted;

	}

	public static void tweetPreview(Context context)
	{

		// With no show set through setShow or the two-argument overload, there is nothing to
		// preview.
		if (show == null)
		{
			return;
		}

		if (isConnected(context))
		{
			Intent i = new Intent(context, TwitterActivity.class);
			i.putExtra("show", show);
			context.startActivity(i);
		}
		else
		{
			askOAuth(context);
		}

	}

	public static void tweetPreview(Context context, BoShowBase detailOf)
	{
		show = detailOf;
		tweetPreview(context);
	}

	private static void saveAccessToken(AccessToken at)
	{

		String token = at.getToken();
		String secret = at.getTokenSecret();

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(Constants.PREF_ACCESS_TOKEN, token);
		editor.putString(Constants.PREF_ACCESS_TOKEN_SECRET, secret);
		editor.commit();
	}

	public static void initTwitter(Context context)
	{

		mSharedPreferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, 0);

		twitter = new TwitterFactory().getInstance();

		twitter.setOAuthConsumer(Constants.CONSUMER_KEY, Constants.CONSUMER_SECRET);

		if (TwitterUtils2.isConnected(context))
		{
			loginAuthorisedUser();
		}
	}

	public static void loginUser(Context context)
	{
		if (mSharedPreferences == null)
		{
			mSharedPreferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, 0);
		}

		// A saved token means the user already authorised, so no browser round trip is needed.
		if (mSharedPreferences.contains(Constants.PREF_ACCESS_TOKEN))
		{
			Log.i(MainActivity.TAG, "Repeat User");
			loginAuthorisedUser();
		}
		else
		{
			Log.i(MainActivity.TAG, "New User");
			loginNewUser(context);
		}
	}

	private static void loginNewUser(final Context context)
	{
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params)
			{

				try
				{
					// The request token is kept in a static field because authoriseNewUser,
					// reached later through connectTwitter, must send this same token together
					// with the verifier.
					requestToken = twitter.getOAuthRequestToken(Constants.CALLBACK_URL);
					Log.i(MainActivity.TAG, "Starting Webview to login to twitter");
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
					return true;
				}
				catch (TwitterException e)
				{
					if(e.getStatusCode()==-1) disconnectTwitter();
					e.printStackTrace();
					return false;
				}

			}
		}.execute();
	}

	private static void loginAuthorisedUser()
	{
		// Both callers first check that PREF_ACCESS_TOKEN is stored. The secret is read without
		// such a check.
		String token = mSharedPreferences.getString(Constants.PREF_ACCESS_TOKEN, null);
		String secret = mSharedPreferences.getString(Constants.PREF_ACCESS_TOKEN_SECRET, null);

		AccessToken at = new AccessToken(token, secret);

		twitter.setOAuthAccessToken(at);
	}

	private static boolean authoriseNewUser(String oAuthVerifier)
	{
		boolean isLogged = false;
		try
		{
			// Exchanges the request token and the callback's verifier for an access token. The
			// token is set on the client and persisted, so later runs take the loginAuthorisedUser
			// path.
			AccessToken at = twitter.getOAuthAccessToken(requestToken, oAuthVerifier);
			twitter.setOAuthAccessToken(at);
			saveAccessToken(at);
			isLogged = true;
		}
		catch (TwitterException e)
		{

		}

		return isLogged;
	}

	public static BoShowBase getShow()
	{
		return show;
	}

	public static void setShow(BoShowBase show)
	{
		TwitterUtils2.show = show;
	}

}
