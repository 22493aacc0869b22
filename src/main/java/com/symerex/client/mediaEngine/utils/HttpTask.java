package com.symerex.client.mediaEngine.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An asynchronous GET. execute(url, tag) fetches url and calls back Response(code, body, tag) on
 * the main thread; code is -1 when no answer came, and body is null unless the code is 200.
 */
public class HttpTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "HttpTask";

	public interface HttpResponse {
		void Response(int responseCode, String body, String tag);
	}

	private final HttpResponse m_callback;
	private final String[][] m_headers;
	private int m_responseCode = -1;
	private String m_tag = null;

	/**
	 * @param headers [name, value] rows sent with the request, or null
	 */
	public HttpTask(HttpResponse callback, String[][] headers) {
		m_callback = callback;
		m_headers = headers;
	}

	@Override
	protected String doInBackground(String... params) {
		m_tag = params.length > 1 ? params[1] : null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			if (m_headers != null) {
				for (String[] header : m_headers)
					conn.setRequestProperty(header[0], header[1]);
			}
			m_responseCode = conn.getResponseCode();
			if (m_responseCode != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, "GET " + params[0] + " failed: " + e.getMessage());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String body) {
		m_callback.Response(m_responseCode, body, m_tag);
	}
}
