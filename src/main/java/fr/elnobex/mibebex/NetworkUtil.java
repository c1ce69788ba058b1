package fr.elnobex.mibebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Utility class for network activities.
 * 
 */
public class NetworkUtil {

	/**
	 * Check if a network is available. A network is available only if it is
	 * connected.
	 * 
	 * @param aContext
	 *            The context.
	 * @return true if network is available, false otherwise.
	 */
	public static boolean isNetworkAvailable(final Context aContext) {
		// Asks the system for the connectivity service; the result is checked for null below
		// instead of being trusted.
		final ConnectivityManager connectivity = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			Log.w("Mibebex", "error: connectivity service unavailable");
		} else {
			// Any single interface in the CONNECTED state counts; CONNECTING or SUSPENDED networks
			// are treated as unavailable.
			final NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		// Reached both when the service is missing and when no interface is connected, so both
		// cases return false.
		Log.v("Mibebex", "network is not available");
		return false;
	}

	/**
	 * Read JSON data from a HTTP request.
	 * 
	 * @param aUri
	 *            The HTTP URI.
	 * @return The JSON object read if exists or null.
	 */
	public static JSONObject getJsonData(final String aUri) {
		// The client is closed on every exit path below: the bad URI branch, the failure branch
		// and the normal return.
		final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		final HttpGet httpGet = new HttpGet();
		// bad uri syntax
		try {
			httpGet.setURI(new URI(aUri));
		} catch (final URISyntaxException e) {
			Log.e("Mibebex", "URI to retrieve json data is not correct\ncause : " + e.getMessage());
			httpClient.close();
			return null;
		}
		// data handling
		final JSONObject result;
		// Any failure here (I/O, missing entity, malformed JSON, or an empty body read as "") is
		// logged and turned into a null result.
		try {
			final HttpResponse response = httpClient.execute(httpGet);
			final InputStream in = response.getEntity().getContent();
			result = new JSONObject(toString(in));
		} catch (final Exception e) {
			Log.e("Mibebex", "no response to http request, caused by :\n" + e.toString());
			httpClient.close();
			return null;
		}
		httpClient.close();
		return result;
	}

	/**
	 * Read a bitmap from a HTTP Request.
	 * 
	 * @param aUri
	 *            The HTTP URI.
	 * @return The Bitmap read if exists or null.
	 */
	public static Bitmap getBitmapData(final String aUri) {
		try {
			// Uses a URL stream instead of AndroidHttpClient (getContent() is an image object, not a
			// stream, off Android); a malformed URL, an I/O failure or an undecodable image yield null.
			return BitmapFactory.decodeStream(new URL(aUri).openStream());
		} catch (final Exception e) {
			Log.e("Mibebex", "no response to bitmap request, caused by :\n" + e.toString());
			return null;
		}
	}

	/**
	 * Read JSON data from a HTTP request.
	 * 
	 * @param aUri
	 *            The HTTP URI.
	 * @param aParamsName
	 *            Names of POST parameters.
	 * @param aParamsValues
	 *            Values of POST parameters.
	 * @return The JSON object read if exists or null.
	 */
	public static JSONObject postJsonData(final String aUri, final String[] aParamsName, final String[] aParamsValues) {
		// Here the finally block closes the client, so the early returns inside try need no close
		// of their own.
		final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		final HttpPost httpPost = new HttpPost();
		try {
			httpPost.setURI(new URI(aUri));
			// build parameters
			final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Names and values are paired by index, so aParamsValues must be at least as long as
			// aParamsName or the catch returns null.
			for (int i = 0; i < aParamsName.length; i++) {
				params.add(new BasicNameValuePair(aParamsName[i], aParamsValues[i]));
			}
			// The parameters are sent form-encoded in UTF-8 in the request body, not in the query string.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// send data
			final HttpResponse response = httpClient.execute(httpPost);
			final InputStream in = response.getEntity().getContent();
			return new JSONObject(toString(in));
		} catch (final Exception e) {
			Log.e("Mibebex", "no response to http request, caused by :\n" + e.toString());
			return null;
		} finally {
			httpClient.close();
		}
	}

	/**
	 * Convert an InputStream to a String object using Scanner.
	 * 
	 * @param aInputStream
	 *            The input stream.
	 * @return The String data.
	 */
	private static String toString(final InputStream aInputStream) {
		String result = "";
		try {
			// The "\A" delimiter matches only at the start of input, so one next() call returns
			// the whole stream as a single token.
			result = new Scanner(aInputStream).useDelimiter("\\A").next();
		} catch (final NoSuchElementException e) {
			// empty stream
		}
		// An empty stream gives "", which the JSONObject constructor then rejects in the callers.
		return result;
	}
}
