package com.symerex.common.utils;

import android.content.Context;

import com.symerex.common.logging.bo.BoLog;
import com.symerex.common.logging.bo.BoNetworkStatisticsLogging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * This helper class to make HTTP(S) transfer, contain associated entities and helper methods for this case
 * 
 * 
 */
public class HttpUtil
{
    /** The mdn value, storing the last actual value */
    public static String mdn;

    /** Result of http/https request */
    public static class Result
    {
        /** Text body */
        public String text;

        /** Response code */
        public int code;
    }

    protected static final String TAG = "HttpUtil";

    /** Success response http code */
    public static final int RESPONSE_OK = HttpURLConnection.HTTP_OK;

    /** Success response http code */
    public static final int RESPONSE_POST_OK = HttpURLConnection.HTTP_CREATED;

    /** Query param to make request */
    public static class Param
    {
        public final String key;

        public final String value;

        public Param(String key, String value)
        {
            this.key = key;
            this.value = value;
        }

        public String getKeyEncoded() throws UnsupportedEncodingException
        {
            return URLEncoder.encode(key, "UTF-8");
        }

        public String getValueEncoded() throws UnsupportedEncodingException
        {
            return URLEncoder.encode(value, "UTF-8");
        }

        public String toString()
        {
            String s = null;
            try
            {
                String k = getKeyEncoded();
                String v = getValueEncoded();
                s = String.format("%s=%s", k, v);
            }
            catch (UnsupportedEncodingException ex)
            {
            }
            return s;
        }
    }

    /**
     * Construct URL with encoded query params
     * 
     * @param base Raw url
     * @param params Array of params
     * @return Encoded url
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public static URL URL(String base, Param... params) throws MalformedURLException, UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder(base);
        if (params != null)
        {
            boolean firstParam = base.indexOf('?') < 0;
            for (Param entry : params)
            {
                if ((entry.value == null) || (entry.key == null))
                {
                    continue;
                }

                String key = entry.getKeyEncoded();
                String value = entry.getValueEncoded();
                if (firstParam)
                {
                    result.append('?');
                    firstParam = false;

                }
                else
                {
                    result.append('&');
                }

                if (!StrUtil.isNullOrEmpty(value))
                {
                    result.append(key).append('=').append(value);
                }
            }
        }
        return new URL(result.toString());
    }

    private static String getOriginatorIP()
    {
        try
        {
            for (NetworkInterface networkInterfaceList : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress addr : Collections.list(networkInterfaceList.getInetAddresses()))
                {
                    if ((!addr.isLoopbackAddress())
                            && (InetAddressUtils.isIPv4Address(addr.getHostAddress())))
                    {
                        return addr.getHostAddress().toString();
                    }
                }
            }
        }
        catch (SocketException e)
        {

        }

        return "127.0.0.1";

    }

    /**
     * Make async HTTP request
     * 
     * @param context Context for network connection existing check
     * @param url Request url
     * @param post Post body if POST request, null otherwise
     * @param headers Additional request headers
     * @param waitResult Set to true if need block until reponse received
     * @return the request result, or null if not waiting for it
     */
    public static Result doRequest(final Context context,
                                   final URL url,
                                   final String post,
                                   final Collection<Param> headers,
                                   boolean waitResult)
    {
        Result result = new Result();
        if (!PhoneUtils.isNetworkRoaming(context))
        {
            final Result outcome = result;
            BaseAsyncTask<Object, Object, Result> task = new BaseAsyncTask<Object, Object, Result>()
            {

                @Override
                protected Result doInBackground(Object... params)
                {
                    InputStream in = null;
                    try
                    {
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod(post != null ? "POST" : "GET");
                        if (headers != null)
                        {
                            for (Param param : headers)
                            {
                                conn.setRequestProperty(param.key, param.value);
                            }
                        }
                        conn.setRequestProperty("X-Forwarded-For", HttpUtil.getOriginatorIP());

                        if (url.getPath().contains("tokens.json"))
                        {
                            conn.setRequestProperty("x-symerex-mdn", mdn);
                            conn.setRequestProperty("x-symerex-nt", BoLog.getLoggingNetworkType(false));
                        }

                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(10000);
                        conn.setDoOutput(post != null);
                        conn.setDoInput(true);

                        long start = System.currentTimeMillis();
                        conn.connect();

                        if (post != null)
                        {
                            conn.getOutputStream().write(post.getBytes());
                        }

                        outcome.code = conn.getResponseCode();
                        if ((outcome.code == RESPONSE_OK)||(outcome.code == RESPONSE_POST_OK))
                        {
                            in = conn.getInputStream();
                            BufferedReader br = new BufferedReader(new InputStreamReader((in)));

                            String temp;
                            StringBuilder sb = new StringBuilder();
                            // lines are concatenated without separators
                            while ((temp = br.readLine()) != null)
                            {
                                sb.append(temp);
                            }
                            outcome.text = sb.toString();
                            
                            // log time to service data for the HTTP call
                            long responseTime = (System.currentTimeMillis()- start);
                            BoNetworkStatisticsLogging.LogResponseTime(responseTime);
                            
                        }
                        else
                        {
                            throw new Exception("Failure Response Code : " + outcome.code);
                        }
                    }
                    catch (Exception ex)
                    {}
                    finally
                    {
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (Exception ex)
                            {}
                        }
                    }
                    return outcome;
                }
            };
            try
            {
                task.fireOnExecute();
                if (waitResult)
                {
                    result = task.get();
                }
                else
                {
                    result = null;
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                result = new Result();
            }
            catch (ExecutionException e)
            {}
        }
        return result;
    }

    /**
     * Make HTTP request and wait for the result
     * 
     * @param context Context for network connection existing check
     * @param url Request url
     * @param post Post body if POST request, null otherwise
     * @param headers Additional request headers
     * @return the request result
     */
    public static Result doRequest(final Context context,
                                   final URL url,
                                   final String post,
                                   final Collection<Param> headers)
    {
        return doRequest(context, url, post, headers, true);
    }

    /**
     * Make HTTP request and wait for the result
     * 
     * @param context Context for network connection existing check
     * @param url Request url
     * @param post Post body if POST request, null otherwise
     * @param headers Additional request headers
     * @return the request result
     */
    public static Result doRequest(final Context context, final URL url, final String post, final Param... headers)
    {
        return doRequest(context, url, post, Arrays.asList(headers));
    }

    /**
     * Make HTTP GET request and wait for the result
     * 
     * @param context Context for network connection existing check
     * @param url Request url
     * @param headers Additional request headers
     * @return the request result
     */
    public static Result doRequest(final Context context, final URL url, final Param... headers)
    {
        return doRequest(context, url, null, Arrays.asList(headers));
    }

    public static Map<String, List<String>> getQueryParams(String url)
    {
        try
        {
            Map<String, List<String>> params = new HashMap<String, List<String>>();
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1)
            {
                String query = urlParts[1];
                for (String param : query.split("&"))
                {
                    String[] pair = param.split("=", 2);
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1)
                    {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }

                    List<String> values = params.get(key);
                    if (values == null)
                    {
                        values = new ArrayList<String>();
                        params.put(key, values);
                    }
                    values.add(value);
                }
            }

            return params;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new AssertionError(ex);
        }
    }
}
