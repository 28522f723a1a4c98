/*
 * Sends a POST to a server on a background thread and keeps the reply text and a failure flag for
 * the caller to read afterwards. Each instance starts with five fixed form parameters (os,
 * package, version, feature, command). Callers append more through addParam or setIds before
 * calling execute. doInBackground chooses a URL-encoded post with retries when no argument is
 * given, or a multipart upload when a file path is passed. After the task finishes, getJSON and
 * isFailure report the outcome. The attempts counter is used up by sendPost.
 */
package com.mideto.android.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mideto.android.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Wrapper to send a http post request
 */
public class ServerAccess extends AsyncTask<String, Integer, String>
{
	private static final String TAG = "ServerAccess";

	protected String link;
	protected List<NameValuePair> parameters;
	/**
	 * Null until a 200 reply is read; both send methods set it back to null when an exception is
	 * caught.
	 */
	protected String Result;
	protected boolean Failure;
	/**
	 * Upper bound on tries in sendPost; each pass of its loop lowers it by one.
	 */
	protected int attempts;

	/**
	 * Constructor for a Server Access
	 *
	 * @param  url			the internet link
	 * @param  command		the server command
	 * @param  secure		whether the internet link needs to change to https protocol
	 */
	public ServerAccess(Context context, String url, String command, boolean secure)
	{
		// Parameters are sent in list order: the fixed five first, then whatever callers add.
		this.parameters = new ArrayList<>();

		this.parameters.add(new BasicNameValuePair("os", context.getString(R.string.os)));
		this.parameters.add(new BasicNameValuePair("package", context.getPackageName()));
		this.parameters.add(new BasicNameValuePair("version", "4.3.9"));
		this.parameters.add(new BasicNameValuePair("feature", Common.getUserPreferences(context).prime.getStatus()));
		this.parameters.add(new BasicNameValuePair("command", command));

		this.link = url;
		this.Result = null;
		this.Failure = false;
		this.attempts = 1;
		if (secure)
			this.link = this.link.replace("http://", "https://");
	}

	/**
	 * Constructor for a Server Access to review database
	 *
	 * @param  command		the server command
	 */
	public ServerAccess(Context context, String command, boolean secure)
	{
		this(context, context.getString(R.string.url_review), command, secure);
	}

	/**
	 * Constructor for a Server Access to the API
	 *
	 * @param  command		the server command
	 */
	public ServerAccess(Context context, String command, boolean secure, Objects unused)
	{
		// The API URL resource is formatted with the command, so the command appears both in the
		// URL and as the "command" parameter.
		this(context, context.getString(R.string.url_api, command), command, secure);
	}

	/**
	 * Add a new parameter to be sent to the server
	 *
	 * @param  name			the parameter name
	 * @param  value		the parameter value
	 */
	public void addParam(String name, String value)
	{
		this.parameters.add(new BasicNameValuePair(name, value));
	}
	public void addParam(String name, long value)
	{
		// Numbers and booleans are sent as their String.valueOf text, e.g. 42 becomes "42" and
		// true becomes "true".
		this.parameters.add(new BasicNameValuePair(name, String.valueOf(value)));
	}
	public void addParam(String name, boolean value)
	{
		this.parameters.add(new BasicNameValuePair(name, String.valueOf(value)));
	}

	/**
	 * Add the identification parameters to be sent to the server
	 *
	 * @param  userId		the user id
	 * @param  itemId		the item id
	 */
	public void setIds(String userId, String itemId)
	{
		Random rnd = new SecureRandom();

		// create unique message id
		int message = rnd.nextInt();
		// "%08x" always gives eight lowercase hex digits for any int, e.g. 255 becomes "000000ff"
		// and -1 becomes "ffffffff".
		String messageId = String.format("%08x", message);

		// perform a hash
		String server = "camping";
		// The hash input is a fixed word, then itemId, messageId and userId in that order;
		// changing the order or any part changes the token.
		String payload = server + itemId + messageId + userId;
		String userToken = Common.getHash(payload);

		// add parameter
		this.addParam("itemId",	itemId);
		this.addParam("userId",	userId);
		this.addParam("userToken", userToken);
		this.addParam("messageId",	messageId);
	}

	/**
	 * Modify maximum number of attempts
	 *
	 * @param  attempt		the number of attempts
	 */
	public void setAttempts(int attempt)
	{
		// A value of 1 or below still yields one try, because the loop in sendPost runs its body
		// before checking the count.
		this.attempts = attempt;
	}

	/**
	 * Obtain JSON object from server
	 *
	 * @return the output json string
	 */
	public String getJSON()
	{
		return this.Result;
	}

	/**
	 * Get the failure flag
	 *
	 * @return <code>true</code> on transmission failure or a reply other than HTTP 200
	 */
	public boolean isFailure()
	{
		return this.Failure;
	}

	@Override
	protected String doInBackground(String... params)
	{
		// No argument selects the plain post; otherwise only the first argument is used, as a file
		// path, and any further arguments are ignored.
		if (params.length == 0)
			return this.sendPost();
		else
			return this.sendPostWithFile(params[0]);
	}

	/**
	 * Format the parameters of the http request
	 *
	 * @return the parameter string
	 */
	private String getPostString()
	{
		// Builds "name=value" pairs joined by "&", each side URL-encoded as UTF-8, e.g. name "a b"
		// with value "x&y" gives "a+b=x%26y".
		StringBuilder params = new StringBuilder();
		try
		{
			for (NameValuePair pair : this.parameters)
			{
				if (params.length() > 0)
					params.append("&");
				params.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				params.append("=");
				params.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException exception)
		{
			return null;
		}
		return params.toString();
	}

	/**
	 * Write a file to a data output stream
	 * @return success true
	 */
	private boolean writeFileToDataStream(DataOutputStream request, String filename)
	{
		try {
			// Copies the file in 4096-byte chunks. After each read it publishes a percentage based
			// on how much of the file's available() size is left.
			FileInputStream fileInputStream = new FileInputStream(filename);

			int buffsize = 4096;
			byte[] buffer = new byte[buffsize];
			int totalBytes = fileInputStream.available();

			// read file and write it into form...
			while (true) {
				int readBytes = fileInputStream.read(buffer, 0, buffer.length);
				if (readBytes > 0) {
					request.write(buffer, 0, readBytes);
				}

				if (totalBytes > 0) {
					// Integer arithmetic: with 10000 bytes total and 5904 still available after
					// the first read, (4096*100)/10000 gives 40. A file reporting size 0 publishes
					// no progress.
					this.publishProgress(Math
							.round((totalBytes - fileInputStream.available())
									* 100 / totalBytes));
				}

				// The loop ends on the read that returns no bytes, so one more progress update is
				// published after the last chunk.
				if (readBytes <= 0)
					break;
			}
			fileInputStream.close();
		}
		catch (IOException exception)
		{
			// report a failed file read or write to the caller
			return false;
		}
		return true;
	}

	/**
	 * Perform the http post request to the server with a file
	 *
	 * @return the server response
	 */
	public String sendPostWithFile(String filename)
	{
		String crlf = "\r\n";
		String twoHyphens = "--";

		try
		{
			String boundary = "27915bf45ce633cf5cded94f566641e0afdcde19";

			URL url = new URL(this.link);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");

			// Without a file, the body is the URL-encoded parameter string followed by two CRLFs.
			// With a file, each parameter becomes a text part, followed by one file part named
			// "picture".
			if (filename == null)
			{
				DataOutputStream request = new DataOutputStream(connection.getOutputStream());
				request.writeBytes(this.getPostString() + crlf);
				request.writeBytes(crlf);
				request.flush();
				request.close();
			}
			else
			{
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				DataOutputStream request = new DataOutputStream(connection.getOutputStream());
				for (NameValuePair pair : this.parameters)
				{
					request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"", pair.getName()) + crlf);
					request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
					request.writeBytes(crlf);
					// Values are written as UTF-8 bytes because writeBytes keeps only the low byte
					// of each char. Names go through writeBytes, so only ASCII names arrive
					// intact.
					request.write((pair.getValue() + crlf).getBytes("UTF-8"));
				}

				// Write out captured data
				request.writeBytes(twoHyphens + boundary + crlf);
				request.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\";filename=\"%s\"", "picture", "picture.jpg") + crlf);
				request.writeBytes(crlf);
				// A failed file copy is turned into an IOException so the catch below marks the
				// upload as failed.
				if (!this.writeFileToDataStream(request, filename))
					throw new IOException("Cannot read " + filename);
				request.writeBytes(crlf);
				// The closing delimiter is the boundary with "--" on both sides, which ends the
				// multipart body.
				request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
				request.flush();
				request.close();
			}

			// Read server response
			if (connection.getResponseCode() == 200) {
				BufferedReader buff = new BufferedReader(new InputStreamReader((InputStream) connection.getContent()));
				this.Result = "";
				String line;
				while ((line = buff.readLine()) != null) {
					this.Result += line + "\n";
				}

				this.Failure = false;

				Log.i("uploadFile", "HTTP Content is : " + this.Result);
			} else {
				this.Failure = true;
				Log.i("uploadFile", "HTTP Response is : " + connection.getResponseCode());
			}
		}
		catch (MalformedURLException ex)
		{
			this.Failure = true;
			this.Result = null;

			Log.e(">", "Upload file to server error: " + ex.getMessage(), ex);
		}
		catch (Exception e)
		{
			this.Failure = true;
			this.Result = null;

			Log.e(">", "Upload file to server Exception: " + e.getMessage(), e);
		}

		return this.Result;
	}

	/**
	 * Perform the http post request to the server
	 *
	 * @return the server response
	 */
	public String sendPost()
	{
		HttpClient httpClient = new DefaultHttpClient();
		// The form entity is built once and reused for every attempt in the loop below.
		HttpPost httpPost = new HttpPost(this.link);
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(this.parameters, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// With attempts at 3 and every try failing, this makes three requests, each followed by a
		// 5 s wait, including after the last one, so about 15 s in total. A success on the second
		// try leaves attempts at 1.
		do
		{
			try
			{
				HttpResponse response = httpClient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					this.Result = EntityUtils.toString(response.getEntity());
					Log.d(TAG, "HTTP Response: " + this.Result);
					this.Failure = false;
				}
				else
				{
					this.Failure = true;
					Log.d(TAG, "HTTP Status Code: " + response.getStatusLine().getStatusCode());
				}
			}
			catch (ClientProtocolException e)
			{
				this.Failure = true;
				this.Result = null;
				Log.d(TAG, "**** ClientProtocolException");
			}
			catch (IOException e)
			{
				this.Failure = true;
				this.Result = null;
				Log.d(TAG, "**** IOException");
			}
			// A caught exception also sets Failure, so network errors are retried the same way as
			// non-200 replies.
			if (this.Failure)
			{
				// wait 5s before trying again
				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
				}
			}
			--this.attempts;
		} while (this.Failure && this.attempts > 0);

		return this.Result;
	}

	/**
	 *  Save an analytic for an event on the website.
	 */
	public static void appAnalytic(Context context, int userid, int itemid, int code, String text)
	{
		// Posts an "analytic" command to the review URL over https with the ids, code and text.
		// The reply is never read.
		ServerAccess https = new ServerAccess(context, "analytic", true);

		https.setIds(String.valueOf(userid), String.valueOf(itemid));
		https.addParam("code",	String.valueOf(code));
		https.addParam("text",	text);
		https.execute();
	}
}
