/*
 * Holds the settings for the Twitter OAuth login: the consumer credentials, the callback URI the
 * browser returns to, intent extra names, and the SharedPreferences file and keys under which the
 * access token pair is saved.
 */
package com.symerex.client.tv.twitter;

public class Constants {

	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	public static final String OAUTH_CALLBACK_SCHEME="tmo-oauthflow-twitter";
	public static final String OAUTH_CALLBACK_HOST="callback";
	static final String CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	static final String IEXTRA_AUTH_URL = "auth_url";
	public static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	public static final String IEXTRA_OAUTH_TOKEN = "oauth_token";
	static final String PREF_KEY_TOKEN = "oauth_token";
	static final String PREF_KEY_SECRET = "oauth_token_secret";
	static final String PREF_ACCESS_TOKEN = "accessToken";
	static final String PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";
	static String PREFERENCE_NAME = "twitter_oauth";
}
