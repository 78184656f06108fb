/*
 * Talks to an analytics HTTP endpoint through the Apache HttpClient. sendEvent issues a GET to
 * /event with the parameters in the query string and reports whether the status was 200. sendUser
 * form-posts to /user and returns the first line of a 200 response. Both build their parameter
 * string with parseParameters, which URL-encodes values, and each request uses its own client.
 */
package com.talrira.fsadsdk.statistics;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fssdk.account.AccountManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class OmniataStatistics 
{
	private String mBaseServerAddress = "";

	public boolean sendEvent(HashMap<String, String>params) 
	{
		boolean status = false;

		if(params != null)
		{
			DefaultHttpClient client = new DefaultHttpClient();
			try
			{
				String postParams = parseParameters(params);
				String url = mBaseServerAddress+"/event?"+postParams;

				URI uri = new URI(url);
				HttpGet request = new HttpGet(uri);

				HttpResponse webPage = client.execute(request);
				AdUtils.log("Response code is "+webPage.getStatusLine().getStatusCode());

				if(webPage.getStatusLine().getStatusCode() == 200)
				{
					status = true;
				}
			}
			catch(Exception ex) 
			{
				AdUtils.log("Event request failed: "+ex);
			}
			finally
			{
				// Runs on success and failure alike, since the client is created per call and
				// nothing is read from the response after its status.
				client.getConnectionManager().shutdown();
			}

		}
		return status;
	}


	public String sendUser(HashMap<String, String> params)
	{
		String response = null;

		try
		{
			String postParams = parseParameters(params);
			HttpResponse webPage = httpPost("/user", postParams);
			
			// httpPost returns null for non-200 or failed posts, which makes this status read
			// throw; the catch below logs it and the method returns null.
			if(webPage.getStatusLine().getStatusCode() == 200)
			{
				// Only the first line of the response is returned
				BufferedReader in = new BufferedReader (new InputStreamReader(webPage.getEntity().getContent(), "UTF-8"));
				try
				{
					response = in.readLine();        
				}
				finally
				{
					in.close();
				}
			}
			
			
		}
		catch(Exception ex)
		{
			AdUtils.log("User request failed: "+ex);
		}

		return response;
	}



	/**
	 * Returns the response only on status 200 and leaves that client open so the caller can still
	 * read the body. On any other status or an exception, it shuts the client down and returns
	 * null.
	 */
	private HttpResponse httpPost(String touri, String data) 
	{
		HttpResponse webPage = null;

		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpPost post = new HttpPost(mBaseServerAddress+touri);

			post.addHeader("content-type","application/x-www-form-urlencoded");
			AccountManager.log("OMNIATA POST: "+mBaseServerAddress+touri);

			// Post it
			post.setEntity(new StringEntity(data));

			webPage = client.execute(post);
			AccountManager.log("Response code is "+webPage.getStatusLine().getStatusCode());
			
			if(webPage.getStatusLine().getStatusCode() != 200)
			{
				AdUtils.log("OMNIATA RESULT FAILED "+webPage.getStatusLine().getStatusCode());
				
				webPage = null;
				client.getConnectionManager().shutdown();
			}
		}
		catch(Exception ex)
		{	
			AdUtils.log("OMNIATA FAIL Post exception: "+ex);
			client.getConnectionManager().shutdown();
		}


		return webPage;
	}


	/**
	 * Joins entries as key=value pairs separated by "&", e.g. {a=1, b=2} gives "a=1&b=2" in
	 * HashMap iteration order. Keys are inserted as given and values are URL-encoded; an empty map gives an empty
	 * string.
	 */
	private String parseParameters(HashMap<String, String> params)
	{        
		String postdata = "";

		// Set all parameters from the prediction request to the upload data
		String[] keys = params.keySet().toArray(new String[0]);
		// Keys and values are pulled into separate arrays; they pair up because keySet and values
		// of the same unchanged HashMap iterate in the same order.
		String[] values = params.values().toArray(new String[0]);
		
		
		for(int i=0; i<keys.length; i++)
		{
			postdata += (i == 0 ? "" : "&") + keys[i] + "=" + encodeValue(values[i]);
		}

		return postdata;
	}

	private String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			return value;
		}
	}
}
