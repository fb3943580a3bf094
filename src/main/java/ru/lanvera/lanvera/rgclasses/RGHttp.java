/*
 * Fetches a URL on a background thread and passes the response body to a CustEventListener
 * callback chosen by a type string. The constructors only store the type, listener, activity and
 * extras for each kind of request: list flags, credentials or options. execute(url) runs
 * doInBackground, which checks connectivity through the activity and, if online, performs a GET.
 * The GET's success flag lands in connection and its body in httpContent. onPostExecute reads both
 * on the UI thread to pick a success or failure callback, and abort can stop the request once the
 * GET object exists.
 */
package ru.lanvera.lanvera.rgclasses;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import ru.lanvera.lanvera.FramesActivity;

public class RGHttp extends AsyncTask<String, Integer, String> {

    /**
     * Response body of the last run; reset to empty at the start of every run, so a failed or
     * offline run leaves "" here and in the result.
     */
    protected String httpContent;
    /**
     * Set to true only by the two constructors that take a login and password; the Authorization
     * header also needs both strings non-empty.
     */
    private Boolean auth = false;
    private String login = "";
    private String pass = "";
    private String page = "";
    private Boolean getNew;
    private Boolean showMsg;
    private String type;
    private String date;
    private String url;
    /**
     * Success flag read by onPostExecute. isNetworkAvailable sets it before any request, so it is
     * never null once doInBackground has run; it stays false when offline.
     */
    private Boolean connection;
    private String title;
    private CustEventListener listener;
    private View view;
    private Activity activity;
    /**
     * Kept in a field so abort, called from another thread, can reach the request in flight.
     */
    private HttpGet httpGet;
    private HashMap<String, Object> options;

    /**
     * Used for list feeds; getNew and showMsg are passed through unchanged to FireListEv.
     */
    public RGHttp(Activity activity, String type, CustEventListener listener, Boolean getNew, Boolean showMsg) {
        this.type = type;
        this.listener = listener;
        this.getNew = getNew;
        this.showMsg = showMsg;
        this.activity = activity;
    }

    public RGHttp(Activity activity, String type, CustEventListener listener, String login, String pass) {
        this.type = type;
        this.listener = listener;
        this.login = login;
        this.pass = pass;
        this.auth = true;
        this.activity = activity;
    }

    /**
     * Variant whose extra fields are stored for the caller; none of them change the request or the
     * dispatch below.
     */
    public RGHttp(Activity activity, String type, CustEventListener listener, String date, String url, String title, String page, View view) {
        this.type = type;
        this.listener = listener;
        this.date = date;
        this.url = url;
        this.title = title;
        this.page = page;
        this.view = view;
        this.activity = activity;
    }

    public RGHttp(Activity activity, String type, CustEventListener listener, String login, String pass, HashMap<String, Object> options) {
        this.type = type;
        this.listener = listener;
        this.login = login;
        this.pass = pass;
        this.auth = true;
        this.activity = activity;
        this.options = options;
    }

    public RGHttp(Activity activity, String type, CustEventListener listener, HashMap<String, Object> options) {
        this.type = type;
        this.listener = listener;
        this.options = options;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... url) {
        httpContent = "";
        // When offline the GET is skipped, connection is already false, and the failure callback
        // fires with an empty result.
        if (isNetworkAvailable()) {
            connection = getContentFromUrl(url[0]);
        }
        return httpContent;
    }

    public Boolean getContentFromUrl(String url) {
        // An empty URL counts as failure without touching the network.
        if ("".equals(url)) return false;
        StringBuilder builder = new StringBuilder();
        HttpClient client = getNewHttpClient();
        httpGet = new HttpGet(url);

        if (auth && !login.equals("") && !pass.equals("")) {
            // NO_WRAP keeps the encoded "login:pass" on one line, since a trailing newline would
            // break the header value.
            String AutString = Base64.encodeToString((login + ":" + pass).getBytes(), Base64.NO_WRAP);
            httpGet.setHeader("Authorization", "Basic " + AutString);
        }

        try {
            httpContent = "";
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only status 200 yields content; any other code, including other 2xx codes, is logged
            // and reported as failure.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                httpContent = EntityUtils.toString(entity, "UTF-8");
                return true;
            } else {
                Log.e(FramesActivity.class.getName(), "http status code: " + statusCode);
                return false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each call builds its own client, so shutting its connection manager here releases
            // the sockets whether the request succeeded, failed or threw.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Does nothing before getContentFromUrl has created the GET; afterwards it aborts the socket
     * work and marks the task cancelled, so no listener callback fires.
     */
    public void abort() {
        if (httpGet != null) {
            httpGet.abort();
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread. A type matching none of the success groups gets no callback on
        // success but still gets FireConnEv on failure.
        if (!isCancelled() && listener != null) {
            if (connection) {
                if (type.equals("detail")) {
                    listener.FireDetailEv(result, options);
                } else if (type.equals("promo") || type.equals("news") || type.equals("shops") || type.equals("cities") || type.equals("clientdays")) {
                    listener.FireListEv(type, result, getNew, showMsg);
                } else if (type.equals("cardpick") || type.equals("cardpicktotalbalance") || type.equals("cardexist") || type.equals("citycompletions") || type.equals("streetcompletions") || type.equals("preregcard") || type.equals("kenzo") || type.equals("sisley") || type.equals("givenchy") || type.equals("cardvalid")) {
                    listener.FireCardEv(result, type, options);
                }
            } else {
                if (type.equals("detail")) {
                    listener.FireConnDetailEv(options);
                } else {
                    listener.FireConnEv(type);
                }
            }
        }
    }

    public String getContent() {
        return httpContent;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds an HTTP/1.1, UTF-8 client with plain sockets on port 80 and SSL on 443 behind a
     * thread-safe connection manager; if any step throws, it falls back to a default client.
     */
    public HttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Uses the activity's connectivity service; a null active network means no connection. The
     * result is also stored in connection for onPostExecute.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        connection = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        return connection;
    }

}
