/*
 * Runs a SOAP request off the main thread for one of two request types, "registration_user" or
 * "cardcode", and hands the response body to a listener. execute is given the endpoint URL.
 * doInBackground first checks the active network, which also sets the shared connection flag.
 * getContentFromUrl then builds the envelope from the stored field map, escapes its values, posts
 * it with Basic credentials and collects the body into httpContent. onPostExecute reads connection
 * on the UI thread and passes the body to FireCardEv, or calls FireConnEv when connection is
 * false.
 */
package ru.lanvera.lanvera.rgclasses;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import ru.lanvera.lanvera.FramesActivity;

/**
 * The task takes the URL as its String parameter, publishes no progress and returns the response
 * body, or an empty string when nothing was read.
 */
public class RGSoap extends AsyncTask<String, Integer, String> {
	private CustEventListener listener;
	private String login;
	private String pass;
	private HashMap<String, String> dataXml;
	private String xml;
	protected String httpContent;
	private String type;
	private Activity activity;
	private HashMap<String, Object> options;
	/**
	 * Assigned by isNetworkAvailable at the start of every doInBackground and set to false on an
	 * IOException, so it is never null when onPostExecute unboxes it.
	 */
	private Boolean connection;

	/**
	 * The envelope field starts empty; getContentFromUrl fills it from dt using the builder chosen
	 * by typereq, and login and pass become the Basic credentials.
	 */
	public RGSoap(Activity act, String typereq, CustEventListener listen,
			String xml, String login, String pass, HashMap<String, String> dt) {
		this.type = typereq;
		this.listener = listen;
		this.xml = "";
		this.login = login;
		this.pass = pass;
		this.dataXml = dt;
		this.activity = act;

	}

	/**
	 * Only params[0] is used, so execute must be given at least one URL. With no network nothing
	 * is requested and the empty httpContent is returned, and onPostExecute reports FireConnEv.
	 */
	protected String doInBackground(String... params) {
		httpContent = "";
		if (isNetworkAvailable()) {
			getContentFromUrl(params[0]);
		}
		return httpContent;
	}

	public Boolean getContentFromUrl(String url) {

		// Returns false for an empty URL, an unknown type or a failed post or read; for a non-200
		// status it also returns false and httpContent stays empty.
		if ("".equals(url)) {
			return false;
		} else {
			StringBuilder builder = new StringBuilder();

			// Only these two types have envelope builders, and the check runs before any network
			// call.
			if (type.equals("registration_user"))
				xml = getSoapReg(dataXml);
			else if (type.equals("cardcode"))
				xml = getSoapActive(dataXml);
			else
				return false;

			try {
				URL urlCon = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) urlCon.openConnection();

				HttpPost httppost = new HttpPost(url);

				// The body is encoded as UTF-8 so non-ASCII names and addresses keep their
				// characters.
				StringEntity se = new StringEntity(xml, HTTP.UTF_8);
				se.setContentType("text/xml");

				httppost.setHeader("Content-Type",
						"application/soap+xml;charset=UTF-8");

				// NO_WRAP keeps the Base64 text on one line so no line break ends the header
				// value; for example "a:b" becomes "Basic YTpi".
				String credentials = login + ":" + pass;
				String base64EncodedCredentials = "Basic "
						+ Base64.encodeToString(credentials.getBytes(),
								Base64.NO_WRAP);

				httppost.setHeader("Authorization", base64EncodedCredentials);
				httppost.setEntity(se);
				HttpClient httpclient = getNewHttpClient();
				BasicHttpResponse response = (BasicHttpResponse) httpclient.execute(httppost);

				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				// Only a 200 response is read. Lines are appended without separators, so line
				// breaks in the body are dropped.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} else {
					Log.e(FramesActivity.class.getName(),
							"http status code: " + statusCode);
					return false;
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
				// A failed post or read is a lost connection: onPostExecute reports FireConnEv.
				connection = false;
				return false;
			}
			// Reached after a MalformedURLException too. httpContent then holds whatever was read
			// before the failure and true is returned.
			httpContent = builder.toString();
			return true;
		}
	}

	/**
	 * Runs on the UI thread with the result of doInBackground. Both known types call FireCardEv
	 * with the same arguments, and the listener tells them apart by type. Nothing is reported when
	 * listener is null.
	 */
	protected void onPostExecute(final String result) {
		if (listener != null)
			if (connection) {
				if (type.equals("registration_user")) {

					listener.FireCardEv(result, type, options);
				}
				if (type.equals("cardcode")) {

					listener.FireCardEv(result, type, options);
				}
			} else {
				listener.FireConnEv(type);
			}
	}

	/**
	 * Holds null before doInBackground runs and an empty string when the network was down or the
	 * request ended with false.
	 */
	public String getContent() {
		return httpContent;
	}

	/**
	 * Registers plain sockets on port 80 and the default SSL factory on port 443, using HTTP/1.1
	 * and UTF-8. If any step throws, a DefaultHttpClient with default settings is returned, so the
	 * caller always gets a client.
	 */
	public HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	// Escapes XML special characters in the values so user input cannot alter the SOAP markup
	private static HashMap<String, String> escapeXml(HashMap<String, String> data) {
		if (data == null)
			return null;
		// Ampersand is replaced first so the entities added by later replacements are not escaped
		// again, e.g. "<" becomes "&lt;", not "&amp;lt;". Null values stay null and become empty
		// elements.
		HashMap<String, String> escaped = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String value = entry.getValue();
			escaped.put(entry.getKey(), value == null ? null : value
					.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;").replace("\"", "&quot;")
					.replace("'", "&apos;"));
		}
		return escaped;
	}

	/**
	 * A key that is absent or null becomes an empty element, and Area and Locality are always sent
	 * empty. data must not be null, because escapeXml returns null for null input and the first
	 * data.get would then throw.
	 */
	private String getSoapReg(HashMap<String, String> data) {
		data = escapeXml(data);
		String res = "";

		res += "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ens=\"http://lanvera.ru/ens\">";
		res += "<soapenv:Header/>";
		res += "<soapenv:Body>";
		res += "<ens:putClient>";
		res += "<ens:request>";
		res += "<ens:goldCard>"
				+ ((data.get("card") == null) ? "" : data.get("card"))
				+ "</ens:goldCard>";
		res += "<ens:blueCard>"
				+ ((data.get("blue") == null) ? "" : data.get("blue"))
				+ "</ens:blueCard>";
		res += "<ens:firstName>"
				+ ((data.get("fname") == null) ? "" : data.get("fname"))
				+ "</ens:firstName>";
		res += "<ens:middleName>"
				+ ((data.get("oname") == null) ? "" : data.get("oname"))
				+ "</ens:middleName>";
		res += "<ens:lastName>"
				+ ((data.get("lname") == null) ? "" : data.get("lname"))
				+ "</ens:lastName>";
		res += "<ens:birthDate>"
				+ ((data.get("date") == null) ? "" : data.get("date"))
				+ "</ens:birthDate>";
		res += "<ens:email>"
				+ ((data.get("mail") == null) ? "" : data.get("mail"))
				+ "</ens:email>";
		res += "<ens:phone>"
				+ ((data.get("phone") == null) ? "" : data.get("phone"))
				+ "</ens:phone>";
		res += "<ens:address>";
		res += "<ens:Region>"
				+ ((data.get("region") == null) ? "" : data.get("region"))
				+ "</ens:Region>";
		res += "<ens:Area></ens:Area>";
		res += "<ens:City>"
				+ ((data.get("city") == null) ? "" : data.get("city"))
				+ "</ens:City>";
		res += "<ens:Locality></ens:Locality>";
		res += "<ens:Street>"
				+ ((data.get("street") == null) ? "" : data.get("street"))
				+ "</ens:Street>";
		res += "<ens:House>"
				+ ((data.get("house") == null) ? "" : data.get("house"))
				+ "</ens:House>";
		res += "<ens:Housing>"
				+ ((data.get("corp") == null) ? "" : data.get("corp"))
				+ "</ens:Housing>";
		res += "<ens:Apartment>"
				+ ((data.get("appart") == null) ? "" : data.get("appart"))
				+ "</ens:Apartment>";
		res += "<ens:PostalCode>"
				+ ((data.get("index") == null) ? "" : data.get("index"))
				+ "</ens:PostalCode>";
		res += "</ens:address>";
		res += "<ens:confirmBy>"
				+ ((data.get("confirmby") == null) ? "" : data.get("confirmby"))
				+ "</ens:confirmBy>";
		res += "<ens:sex>"
				+ ((data.get("gender") == null) ? "" : data.get("gender"))
				+ "</ens:sex>";
		res += "</ens:request>";
		res += "</ens:putClient>";
		res += "</soapenv:Body>";
		res += "</soapenv:Envelope>";

		return res;
	}

	/**
	 * Uses only the card and code keys, with the same escaping and empty-element rule as
	 * getSoapReg.
	 */
	private String getSoapActive(HashMap<String, String> data) {
		data = escapeXml(data);
		String res = "";

		res += "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ens=\"http://lanvera.ru/ens\">";
		res += "<soapenv:Header/>";
		res += "<soapenv:Body>";
		res += "<ens:verifyCode>";
		res += "<ens:cardNumber>"
				+ ((data.get("card") == null) ? "" : data.get("card"))
				+ "</ens:cardNumber>";
		res += "<ens:code>"
				+ ((data.get("code") == null) ? "" : data.get("code"))
				+ "</ens:code>";
		res += "</ens:verifyCode>";
		res += "</soapenv:Body>";
		res += "</soapenv:Envelope>";
		return res;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// This is false when there is no active network, or when the active network is not yet
		// connected.
		connection = activeNetworkInfo != null
				&& activeNetworkInfo.isConnected();
		return connection;
	}
}
