/*
 * Sends the source text to a translation web service in a background task and reports the parsed
 * result to the listener. translateEx stops early when the engine is disabled, arms a timeout,
 * then runs RequestTask with a method word, an address and name/value strings. doInBackground
 * builds and sends a GET or POST and returns the response body, or "" on any failure.
 * onPostExecute drops stale results, cancels the timeout, reads the "dict" terms first and then
 * the "sentences" translations, and reports code 0 with the joined text or -1 on failure.
 */
package com.jaldeno.ut;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GxxxleTranslator extends OnlineTranslator {

	/** The "preferences" key of the service address, and its default. */
	public static final String URL_SETTING = "translate_url";
	public static final String DEFAULT_URL = "http://translate.google.ru/translate_a/t?client=x";

	/**
	 * Set as the User-Agent header on every request built in doInBackground.
	 */
	private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.4; en-us; GT-I9000 Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	@Override
	public void translateEx(final String src, final TranslationEngineBase.TranslationListener listener) {
		if( !isEnabled(TranslationEngineBase.TranslationEngineId.GOOGLE) )
			return;
		// The timeout is armed before the request starts, and onPostExecute cancels it only when
		// the result is still relevant.
		scheduleTimeout(listener, TranslationEngineBase.TranslationEngineId.GOOGLE, src);
		// Declared locally so its methods can read src and listener captured from translateEx.
		class RequestTask extends AsyncTask<String, String, String> {
			@Override
			protected String doInBackground(String... uri) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response;
				String responseString = "";
				try {
					HttpUriRequest request;
					// uri[0] is the method, uri[1] the address, and from index 2 the strings must
					// come in name/value pairs, because index i + 1 is read for every name.
					if( "GET".equalsIgnoreCase(uri[0]) )
					{
						String addressLine = uri[1];
						// Each pair is appended as "&name=value" with the value URL-encoded as
						// UTF-8, so the address must already carry a query, as DEFAULT_URL does;
						// for example "text","a b" adds "&text=a+b".
						for (int i = 2; i < uri.length; i += 2)
						{
							addressLine += "&";
							addressLine += uri[i];
							addressLine += "=";
							try
							{
								addressLine += URLEncoder.encode(uri[i + 1], "utf-8");
							} catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
						request = new HttpGet(addressLine);
					} else
						if( "POST".equalsIgnoreCase(uri[0]) )
						{
							HttpPost httpPost = new HttpPost(uri[1]);
							request = httpPost;
							// For POST the pairs go in raw and the form entity encodes them as
							// UTF-8 form data.
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
							for (int i = 2; i < uri.length; i += 2)
								nameValuePairs.add(new BasicNameValuePair(uri[i], uri[i + 1]));
							UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
							httpPost.setEntity(entity);
						} else
							throw new IllegalArgumentException("Illegal 1st argument, neither GET nor POST");
					request.setHeader("User-Agent", USER_AGENT);
					response = httpclient.execute(request);
					StatusLine statusLine = response.getStatusLine();
					// Only status 200 yields a body; any other status releases the connection and
					// becomes an IOException caught below, so the result stays "".
					if( statusLine.getStatusCode() == HttpStatus.SC_OK )
						responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
					else
					{
						// Closes the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e)
				{
					// TODO Handle problems..
					e.printStackTrace();
				} catch (IOException e)
				{
					// TODO Handle problems..
					e.printStackTrace();
				} catch (Exception e)
				{
					// Every exception is printed and swallowed, so the task always returns a
					// string, "" on failure.
					e.printStackTrace();
				}
				// Each task makes its own client, and it is shut down after every request, whether
				// it succeeded or failed.
				httpclient.getConnectionManager().shutdown();
				return responseString;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A result for text that is no longer relevant is dropped, and its timeout is left
				// untouched.
				if( !stillRelevant(src) )
					return;
				cancelTimeout();
				// Do anything with response..
				String text = "+";
				try {
					JSONArray jDict = new JSONObject(result).getJSONArray("dict");
					for (int i = 0; i < jDict.length(); ++i) {
						JSONArray sentence = jDict.getJSONObject(i).getJSONArray("terms");
						for (int j = 0; j < sentence.length(); ++j) {
							text += sentence.getString(j) + "; ";
						}
					}
					// Entries without terms fall back to the "sentences" array too.
					if( text.length() == 1 )
						throw new JSONException("no terms");
					// A length of 1 means only the "+" prefix is present. The prefix stays in the
					// delivered text and only the final "; " is cut, so terms "a","b" give "+a; b;
					// " and then "+a; b".
					listener.translationReady(0, TranslationEngineBase.TranslationEngineId.GOOGLE, text.substring(0, text.length()-2), src);
				} catch (JSONException e) {
					// An empty text marks the fallback below. After a successful delivery the text
					// is longer, so the fallback is skipped.
					text = "";
				}
				if( text.length() == 0 )
				{
					try {
						text = "-";
						// Each sentence's "trans" value is joined behind a "-" prefix, so "x" and
						// "y" give "-x; y".
						JSONArray jSentences = new JSONObject(result).getJSONArray("sentences");
						for (int i = 0; i < jSentences.length(); ++i) {
							JSONObject sentence = jSentences.getJSONObject(i);
							text += sentence.getString("trans") + "; ";
						}
						if( text.length() == 1 )
							throw new JSONException("no sentences");
						listener.translationReady(0, TranslationEngineBase.TranslationEngineId.GOOGLE, text.substring(0, text.length()-2), src);
					} catch (JSONException e) {
						// On failure code -1 is sent with whatever text was built, at least "-";
						// that is the case when result is "" and cannot be parsed.
						listener.translationReady(-1, TranslationEngineBase.TranslationEngineId.GOOGLE, text, src);
					}
				}
			}
		}
		// execute request
		new RequestTask().execute(	"POST",
									Main.getAppContext().getSharedPreferences("preferences", 0).getString(URL_SETTING, DEFAULT_URL),
									"text",src,
									"hl", "ru",
									"sl", sl,
									"tl", tl);
	}
}
