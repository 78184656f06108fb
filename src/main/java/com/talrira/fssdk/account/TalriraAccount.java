/*
 * Builds JSON requests for an account server and posts them over HTTP, with one public method per
 * server endpoint. Each request method assembles a payload, usually nested under the application
 * ID. It adds an "auth" block whose keyhash, and for many calls an hmac, is derived from the API
 * key and the current time, then hands the root object to httpPost. httpPost returns a response
 * only on status 200; callers either parse the first line of the body as a JSON object or reduce
 * the outcome to a boolean. The device GUID is computed once and cached, and every call blocks the
 * calling thread while the POST runs.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.content.Context;

import com.talrira.fsadsdk.advertising.UniqueID;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TalriraAccount
{
	/**
	 * Source of the device GUID: getDeviceGUID passes it to UniqueID.id.
	 */
	private Activity mActivity;
	private Context mContext;
	/**
	 * Sent as protocol_ver in every auth block, and as version in several payloads.
	 */
	private final static int PROTOCOL_VERSION = 3;
	/**
	 * Prefix for both keyhash and hmac. The constructor and setAPIKey replace it, and each request
	 * reads it at the moment it is built.
	 */
	private String mApiKey = "YOUR_API_KEY";
	/**
	 * Endpoint paths such as api/update are appended with no separator, so this value must end
	 * with a slash.
	 */
	private String mServerBaseAddress = "https://accounts.example:3006/";
	private String mApplicationID;
	
	/**
	 * Null until the first request needs it; getDeviceGUID fills it once and later requests reuse
	 * it.
	 */
	private String mDeviceGUID;
	
	
	/**
	 * serverBaseAddress replaces the default and must keep the trailing slash the endpoint paths
	 * rely on.
	 */
	public TalriraAccount(Activity activity, String apiKey, String appId, String serverBaseAddress)
	{
		mActivity = activity;
		mContext = activity;
		mApplicationID = appId;
		mApiKey = apiKey;
		mServerBaseAddress = serverBaseAddress;
	}
	
	/**
	 * The key under which each request's payload object is nested in the root JSON.
	 */
	public String getApplicationID() {
		return mApplicationID;
	}
	
	/**
	 * Sends only the items whose updated flag is set. Returns true without contacting the server
	 * when none are set, and false on a missing response, a non-200 status or any exception.
	 */
	public boolean updateData(AccountManager.AccountID userID, DataStorageItem[] dataIDs, String personalID, String bid, String globalID)
	{
		boolean success = true;
		try
		{
			JSONObject obj = new JSONObject();
			// Build top-level, root, data-structure

			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			boolean field = false;
			// Indices 0 to 3 map to the public keys data_0 to data_3, and later indices map to
			// private keys offset by four; for example, i = 5 becomes p_data_1. Each value is
			// URL-encoded before it is stored.
			for(int i=0; i<dataIDs.length; ++i)
			{
				if(i < 4)
				{
					if(dataIDs[i].getIsUpdated())
					{
						data.put("data_" + i, encodeString(dataIDs[i].getData()));
						field = true;
					}
				} else
				{
					if(dataIDs[i].getIsUpdated())
					{
						data.put("p_data_" + (i-4), encodeString(dataIDs[i].getData()));
						field = true;
					}
				}
			}
			
			// When no item was updated, no auth block is built and no POST is sent, so success
			// stays true.
			if(field)
			{
				// Called only after every data field is added, because the hmac hashes
				// data.toString() at this moment; fields added later would not be covered.
				fillAuthorizationData(userID, obj, data, personalID, bid, globalID);
				
				// Add the data to the root JSON object
				obj.put(getApplicationID(), data);

				AccountManager.log("app id " + getApplicationID());

				AccountManager.log("json send");
				// A null result covers both transport errors and non-200 statuses, and either one
				// makes the method return false.
				HttpResponse response = httpPost("api/update", obj);
				if(response==null)
					return false;
				else
				{
					int resCode = response.getStatusLine().getStatusCode();
					if(resCode != 200)
					{
						success = false;
					} else
					{
						// The body is opened and closed without being read; a 200 status alone
						// counts as success.
						BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						in.close();
					}
					
				}
			}
		}catch(Exception e)
		{
			// Any exception ends in false here, including a null dataIDs array or a null element
			// in it.
			AdUtils.log("error: " + e.getMessage());
			return false;
		}
		
		
		return success;
		
	}

	/**
	 * URL-decodes using UTF-8. A null argument or a malformed percent sequence throws inside, and
	 * the method then returns null.
	 */
	public static String decodeString(String str)
	{
		String ret = null;
		try
		{
			ret = URLDecoder.decode(str, "utf8");
		}
		catch (Exception e)
		{

		}
		return ret;
	}

	/**
	 * URL-encodes using UTF-8, so "a b" becomes "a+b" and non-ASCII characters become percent
	 * escapes. A null argument throws inside, and the method then returns null.
	 */
	public static String encodeString(String str)
	{
		String ret = null;
		try
		{
			ret = URLEncoder.encode(str, "utf8");
		}
		catch (Exception e)
		{

		}
		return ret;
	}



	/**
	 * Default form, which always includes the hmac.
	 */
	private void fillAuthorizationData(AccountManager.AccountID userID, JSONObject obj, JSONObject data, String personalID, String bid, String globalID)
	{
		fillAuthorizationData(userID, obj, data, personalID, bid, globalID, true);
	}

	// When updated is set, an hmac over the data payload is added to the auth block.
	private void fillAuthorizationData(AccountManager.AccountID userID, JSONObject obj, JSONObject data, String personalID, String bid, String globalID, boolean updated)
	{
		// Only TALRIRA and FACEBOOK produce an auth block; any other ID leaves obj without one.
		// The two branches differ only in auth_type, the key that carries personalID, and a log
		// line.
		if(userID == AccountManager.AccountID.TALRIRA)
		{
			JSONObject auth = new JSONObject();
			// One timestamp feeds keyhash, time and hmac, so the three values stay consistent with
			// each other.
			long time = System.currentTimeMillis();
			try
			{
				auth.put("keyhash", getKeyHash(time));
				auth.put("time", String.valueOf(time));
				auth.put("device_guid", getDeviceGUID());
				auth.put("auth_type", "token");
				auth.put("access_token", personalID);
				auth.put("global_guid", globalID);
				// bid is optional: a null bid is left out rather than sent.
				if(bid != null)
					auth.put("bid", bid);
				auth.put("advid", "");
				auth.put("protocol_ver", getProtocolVersion());
				if(updated)
					auth.put("hmac", getHMac(time, data.toString()));
				// auth is attached last, so if any put above throws, obj gets no auth key at all
				// and the error is only logged.
				obj.put("auth", auth);
				AccountManager.log("data: auth filled");
			} catch (Exception e)
			{
				AccountManager.log("RegisterEmail :: JSON ERROR " + e);
			}
		} else if(userID == AccountManager.AccountID.FACEBOOK)
		{
			JSONObject auth = new JSONObject();
			long time = System.currentTimeMillis();
			try
			{
				auth.put("keyhash", getKeyHash(time));
				auth.put("time", String.valueOf(time));
				auth.put("device_guid", getDeviceGUID());
				auth.put("auth_type", "fbtoken");
				auth.put("fbtoken", personalID);
				auth.put("global_guid", globalID);
				if(bid != null)
					auth.put("bid", bid);
				auth.put("advid", "");
				auth.put("protocol_ver", getProtocolVersion());
				if(updated)
					auth.put("hmac", getHMac(time, data.toString()));
				obj.put("auth", auth);
			} catch (Exception e)
			{
				AccountManager.log("RegisterEmail :: JSON ERROR " + e);
			}
		}
	}
	
	private String getApiKey() {
		return mApiKey;
	}
	
	/**
	 * Returns true only when the server answers 200. If building the JSON fails, the error is
	 * logged and the request is still sent, without an auth block.
	 */
	public boolean registerEmail(String email)
	{
		boolean success = false;
		JSONObject obj = new JSONObject();
		
		JSONObject auth = new JSONObject();
		long time = System.currentTimeMillis();
		try
		{
			auth.put("protocol_ver", getProtocolVersion());
			auth.put("keyhash", getKeyHash(time));
			auth.put("time", String.valueOf(time));
			auth.put("auth_type", "emailreg");
			auth.put("device_guid", getDeviceGUID());
			auth.put("email", email);
			obj.put("auth", auth);
		} catch (Exception e)
		{
			AccountManager.log("RegisterEmail :: JSON ERROR " + e);
		}
		HttpResponse response = httpPost("api/register_email", obj);
		if(response==null)
		{
			success = false;
		} else
		{
			int resCode = response.getStatusLine().getStatusCode();
			if(resCode == 200)
			{
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Returns the parsed reply on status 200, and null when there is no response or the body does
	 * not parse. The auth block carries no global_guid, bid or hmac.
	 */
	public JSONObject registerFacebook(String token)
	{
		JSONObject obj = new JSONObject();
		
		JSONObject auth = new JSONObject();
		long time = System.currentTimeMillis();
		try
		{
			auth.put("protocol_ver", getProtocolVersion());
			auth.put("keyhash", getKeyHash(time));
			auth.put("time", String.valueOf(time));
			auth.put("auth_type", "fbtoken");
			auth.put("fbtoken", token);
			auth.put("device_guid", getDeviceGUID());
			auth.put("advid", "");
			obj.put("auth", auth);
		} catch (Exception e)
		{
			AccountManager.log("RegisterEmail :: JSON ERROR " + e);
		}
		HttpResponse response = httpPost("api/register_fb", obj);
		JSONObject objExisting = null;
		if(response==null)
		{
		} else
		{
			int resCode = response.getStatusLine().getStatusCode();
			if(resCode == 200)
			{
				try
				{
					// Only the first line is read, so the reply must be a single-line JSON object;
					// anything else fails to parse and the method returns null.
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject result = new JSONObject(line);
					objExisting = result;
				}
				catch(Exception e)
				{
					AccountManager.log("validateEmail :: Failed to handle json " + e);
				}

			}
		}
		
		return objExisting;
	}
	
	/**
	 * Follows the same flow as registerFacebook, sending the Google ID token and client ID instead
	 * of a Facebook token.
	 */
	public JSONObject registerGoogle(String google_token_id, String client_id)
	{
		JSONObject obj = new JSONObject();
		JSONObject auth = new JSONObject();
		long time = System.currentTimeMillis();
		try
		{
			auth.put("protocol_ver", getProtocolVersion());
			auth.put("keyhash", getKeyHash(time));
			auth.put("time", String.valueOf(time));
			auth.put("auth_type", "googletokenid");
			auth.put("id_token", google_token_id);
			auth.put("client_id", client_id);
			auth.put("device_guid", getDeviceGUID());
			auth.put("advid", "");
			obj.put("auth", auth);
		} catch (Exception e)
		{
			AccountManager.log("RegisterGoogle :: JSON ERROR " + e);
		}
		HttpResponse response = httpPost("api/register_google", obj);
		JSONObject objExisting = null;
		if(response==null)
		{
		} else
		{
			int resCode = response.getStatusLine().getStatusCode();
			if(resCode == 200)
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject result = new JSONObject(line);
					objExisting = result;
				}
				catch(Exception e)
				{
					AccountManager.log("validateEmail :: Failed to handle json " + e);
				}

			}
		}

		return objExisting;
	}
	
	public void setAPIKey(String key)
	{
		mApiKey = key;
	}
	
	/**
	 * Concatenates the API key with the decimal time before hashing; for example, key "k" at time
	 * 1000 hashes the string "k1000".
	 */
	private String getKeyHash(long time)
	{
		return Utils.sha256Hash(getApiKey() + time);
	}
	
	/**
	 * Appends the serialized payload after the key and time, so any change to the payload text
	 * changes the result. The time and payload are written to the log.
	 */
	private String getHMac(long time, String data)
	{
		AccountManager.log("Hashing: " + time + data);
		return Utils.sha256Hash(getApiKey() + time + data);
	}
	
	/**
	 * Computes the GUID from the activity on first use and returns the cached value on every later
	 * call.
	 */
	private String getDeviceGUID() {
		if(mDeviceGUID==null) {
			mActivity.getBaseContext().getSystemService( Context.TELEPHONY_SERVICE );
			mDeviceGUID = UniqueID.id(mActivity);
		}
		return mDeviceGUID;
	}
	
	/**
	 * Sends the activation code with the email under auth_type actcode. Returns the parsed
	 * single-line reply, or null on any failure.
	 */
	public JSONObject validateDevice(String email, String act_code)
	{
		JSONObject objExisting = null;
		
		JSONObject obj = new JSONObject();
		
		JSONObject auth = new JSONObject();
		long time = System.currentTimeMillis();
		try
		{
			auth.put("keyhash", getKeyHash(time));
			auth.put("time", String.valueOf(time));
			auth.put("device_guid", getDeviceGUID());
			auth.put("auth_type", "actcode");
			auth.put("act_code", act_code);
			auth.put("email", email);
			auth.put("protocol_ver", getProtocolVersion());
			obj.put("auth", auth);

		} catch (Exception e)
		{
			AccountManager.log("validateDevice :: JSON ERROR " + e);
		}
		
		AccountManager.log("Validate device request");
		HttpResponse response = httpPost("api/validate_device", obj);
		
		if(response==null)
		{
		} else
		{
			int resCode = response.getStatusLine().getStatusCode();
			if(resCode == 200)
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject result = new JSONObject(line);
					objExisting = result;
				}
				catch(Exception e)
				{
					AccountManager.log("validateEmail :: Failed to handle json " + e);
				}

			}
		}
		
		return objExisting;
	}
	
	private int getProtocolVersion() {
		return PROTOCOL_VERSION;
	}

	
	// Returns null on connection errors and on any non-200 response.
	private HttpResponse httpPost(String push_type, JSONObject obj)
	{
		long startTime = System.currentTimeMillis();
		HttpResponse retrieved_response = null;
		try
		{
			// A new client is created for each call; nothing is kept between requests.
			DefaultHttpClient client = new DefaultHttpClient();
			 String server_address = mServerBaseAddress + push_type;
			 HttpPost post = new HttpPost(server_address);
			 post.addHeader("content-type","application/json");
			 AccountManager.log("POST: " + server_address);
			 post.setEntity(new StringEntity(obj.toString()));
			 // execute blocks until the server replies or the connection fails, and a failure
			 // lands in the catch below, which returns null.
			 HttpResponse response = client.execute(post);
			 
			 int resCode = response.getStatusLine().getStatusCode();
			 AccountManager.log("Response code is " + resCode);
			 
			 // Elapsed time is logged on both paths before returning.
			 if(resCode!=200) {
				 AccountManager.log("Query (" + push_type + ") done in [" + (System.currentTimeMillis()-startTime) + "ms]");
				 return null;
			 }
			 AccountManager.log("Query (" + push_type + ") done in [" + (System.currentTimeMillis()-startTime) + "ms]");
			 retrieved_response = response;
		}catch(Exception e)
		{
			 AccountManager.log("Post exception: " + e);
			return null;
		}
		return retrieved_response;
	}

	/**
	 * Requests one public slot for one user: data_<dataIndex> holds a one-element array of bid and
	 * id. For dataIndex 2 the payload is {"data_2":[{"bid":bid,"id":globalID}]}, nested under the
	 * application ID.
	 */
	public JSONObject fetchPublicData(int dataIndex, String bid, String personalID, String globalID) {
		JSONObject ret = null;
		try
		{
			JSONObject root = new JSONObject();


			// Get public data
			JSONObject data = new JSONObject();
			JSONObject item = new JSONObject();
			JSONArray guids = new JSONArray();
			item.put("bid", bid);
			item.put("id", globalID);
			guids.put(0,item);
			data.put("data_" + dataIndex, guids);
			// Add the data to the root JSON object
			root.put(getApplicationID(), data);

			// data is complete before this call, as the hmac requires; root already holds the same
			// data object.
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);

			HttpResponse response = httpPost("api/fetch", root);
			if (response == null)
				return null;
			else
			{
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() != 200)
					ret = null;
				else
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject body = new JSONObject(line);
					ret = body;
				}

			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return null;
		}


		return ret;
	}

	/**
	 * Works like fetchPublicData but for many users. fetchBids is read at the same index as
	 * fetchGuids, so when it is non-null it must be at least as long and contain no null entries;
	 * otherwise the exception is caught and null is returned. A null fetchBids or an empty entry
	 * sends bid as an empty string.
	 */
	public JSONObject fetchPublicDataByList(int dataIndex, String bid, String personalID, String globalID, String[] fetchGuids, String[] fetchBids) {
		JSONObject ret = null;
		try
		{
			JSONObject root = new JSONObject();


			// Get public data
			JSONObject data = new JSONObject();
			JSONArray guids = new JSONArray();
			for(int i=0; i<fetchGuids.length; ++i)
			{
				JSONObject item = new JSONObject();
				if(fetchBids != null && fetchBids[i].length() != 0)
					item.put("bid", fetchBids[i]);
				else
					item.put("bid", "");
				item.put("id", fetchGuids[i]);
				guids.put(i,item);
			}

			data.put("data_" + dataIndex, guids);

			// Add the data to the root JSON object
			root.put(getApplicationID(), data);

			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);

			HttpResponse response = httpPost("api/fetch", root);
			if (response == null)
				return null;
			else
			{
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() != 200)
					ret = null;
				else
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject body = new JSONObject(line);
					ret = body;
				}

			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return null;
		}


		return ret;
	}
	
	/**
	 * Private slots are requested by number: p_data holds a one-element array containing
	 * dataIndex, for example [3].
	 */
	public JSONObject fetchPrivateData(int dataIndex, String bid, String personalID, String globalID)
	{


		JSONObject ret = null;
		try
		{
			JSONObject root = new JSONObject();


			// Get private data
			JSONObject data = new JSONObject();
			JSONArray pdata = new JSONArray();
			JSONObject item = new JSONObject();
			pdata.put(0,dataIndex);
			data.put("p_data", pdata);

			// Signing before root.put is harmless, because only data's contents, not where it is
			// placed, enter the hmac.
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);

			// Add the data to the root JSON object
			root.put(getApplicationID(), data);

			AccountManager.log("POST JSON");

			HttpResponse response = httpPost("api/fetch", root);
			if (response == null)
				return null;
			else
			{
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() != 200)
					ret = null;
				else
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject body = new JSONObject(line);
					ret = body;
				}
			}


		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return null;
		}


		return ret;
	}
	
	/**
	 * Asks api/get_inv_lnk for an invite link; the payload carries only the protocol version.
	 */
	public JSONObject getInviteLink(String bid, String personalID, String globalID)
	{
		JSONObject ret = null;
		try
		{
			JSONObject root = new JSONObject();
			


			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			
			// Add the data to the root JSON object
			root.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);
			
			HttpResponse response = httpPost("api/get_inv_lnk", root);
			if(response==null) {
				return null;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret = null;
				else {
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject body = new JSONObject(line);
					ret = body;
				}
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return null;
		}
		
		
		return ret;
	}
	
	/**
	 * inviteCode sits inside the signed payload, so the hmac covers it.
	 */
	public JSONObject useInviteLink(String bid, String personalID, String globalID, String inviteCode)
	{
		JSONObject ret = null;
		try
		{
			JSONObject root = new JSONObject();
			


			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			data.put("invite_code", inviteCode);
			
			// Add the data to the root JSON object
			root.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);
			
			HttpResponse response = httpPost("api/use_inv_lnk", root);
			if(response==null) {
				return null;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret = null;
				else {
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject body = new JSONObject(line);
					ret = body;
				}
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return null;
		}
		
		
		return ret;
	}
	
	/**
	 * Returns the parsed reply from api/friends_updated, or null on any failure.
	 */
	public JSONObject getTimeFriendsUpdated(String bid, String personalID, String globalID)
	{
		JSONObject ret = null;
		try
		{
			JSONObject root = new JSONObject();
			
			
			JSONObject data = new JSONObject();
			
			data.put("version", getProtocolVersion());
			
			// Add the data to the root JSON object
			root.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);
		
			HttpResponse response = httpPost("api/friends_updated", root);
			if(response==null)
			{
				return null;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret =  null;
				else {
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject body = new JSONObject(line);
					ret =  body;
				}
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return null;
		}
		
		return ret;
	}
	
	/**
	 * Uses the FACEBOOK branch, so personalID is sent as fbtoken, with no hmac. root receives only
	 * the auth block, since data is built but not attached. Returns false when no 200 response
	 * arrives.
	 */
	public boolean refreshFacebookFriends(String bid, String personalID, String globalID)
	{		
		boolean ret = true;
		try
		{
			JSONObject root = new JSONObject();
			
			
			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			
			fillAuthorizationData(AccountManager.AccountID.FACEBOOK, root, data, personalID, bid, globalID, false);
			
			HttpResponse response = httpPost("api/refresh_fb_friends", root);
			if(response==null)
			{
				return false;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret =  false;
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return true;
		}
		
		return ret;
	}
	
	
	public JSONObject getFriends(String bid, String personalID, String globalID)
	{
		JSONObject ret = null;
		try
		{
			JSONObject root = new JSONObject();
			
			
			JSONObject data = new JSONObject();
			
			data.put("version", getProtocolVersion());
			
			// No hmac and no application payload: the request body holds only the auth block.
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID, false);
			
			
			
			HttpResponse response = httpPost("api/get_friends", root);
			if(response==null)
			{
				return null;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret =  null;
				else {
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject body = new JSONObject(line);
					ret =  body;
				}
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return null;
		}
		
		
		return ret;
	}
	
	/**
	 * Returns true only for a 200 reply. The friend's global GUID goes in the signed payload.
	 */
	public boolean addFriend(String bid, String personalID, String globalID, String friendGlobalGuid)
	{
		boolean ret = true;
		try
		{
			JSONObject root = new JSONObject();
			


			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			data.put("friend_global_guid", friendGlobalGuid);
			
			// Add the data to the root JSON object
			root.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);
			
			HttpResponse response = httpPost("api/add_friend", root);
			if(response==null) {
				return false;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret = false;
				else
					ret = true;
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return false;
		}
		
		
		return ret;
	}
	
	/**
	 * Sends friendNameHash under the same friend_global_guid key that addFriend uses, but to a
	 * different endpoint.
	 */
	public boolean addFriendRequest(String bid, String personalID, String globalID, String friendNameHash)
	{
		boolean ret = true;
		try
		{
			JSONObject root = new JSONObject();
			


			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			data.put("friend_global_guid", friendNameHash);
			
			// Add the data to the root JSON object
			root.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);
			
			HttpResponse response = httpPost("api/add_friend_request", root);
			if(response==null) {
				return false;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret = false;
				else
					ret = true;
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return false;
		}
		
		
		return ret;
	}
	
	/**
	 * Same request shape as addFriend, posted to api/accept_friend_request.
	 */
	public boolean acceptFriendRequest(String bid, String personalID, String globalID, String friendGlobalGuid)
	{
		boolean ret = true;
		try
		{
			JSONObject root = new JSONObject();
			


			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			data.put("friend_global_guid", friendGlobalGuid);
			
			// Add the data to the root JSON object
			root.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);
			
			HttpResponse response = httpPost("api/accept_friend_request", root);
			if(response==null) {
				return false;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret = false;
				else
					ret = true;
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return false;
		}
		
		
		return ret;
	}

	/**
	 * Same request shape as addFriend, posted to api/decline_friend_request.
	 */
	public boolean declineFriendRequest(String bid, String personalID, String globalID, String friendGlobalGuid)
	{
		boolean ret = true;
		try
		{
			JSONObject root = new JSONObject();



			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			data.put("friend_global_guid", friendGlobalGuid);

			// Add the data to the root JSON object
			root.put(getApplicationID(), data);

			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);

			HttpResponse response = httpPost("api/decline_friend_request", root);
			if(response==null) {
				return false;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret = false;
				else
					ret = true;

			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return false;
		}


		return ret;
	}
	
	
	/**
	 * Returns the parsed reply listing pending requests, or null on any failure.
	 */
	public JSONObject getFriendRequests(String bid, String personalID, String globalID)
	{
		JSONObject ret = null;
		try
		{
			JSONObject root = new JSONObject();
			
			
			JSONObject data = new JSONObject();
			
			data.put("version", getProtocolVersion());
			
			// Add the data to the root JSON object
			root.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, root, data, personalID, bid, globalID);
		
			HttpResponse response = httpPost("api/get_friend_requests", root);
			if(response==null)
			{
				return null;
			} else {
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() != 200)
					ret =  null;
				else {
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject body = new JSONObject(line);
					ret =  body;
				}
				
			}
		}catch(Exception e)
		{
			AdUtils.log("error: " + e.getMessage());
			return null;
		}
		
		return ret;
	}
	
	
	/**
	 * source names the existing login to link: email for TALRIRA, socialLoginId for FACEBOOK and
	 * GOOGLE. target picks the endpoint and the auth fields that carry accessToken. No hmac is
	 * added. Returns the parsed reply on 200, and null otherwise.
	 */
	public JSONObject connectAccounts(AccountManager.AccountID source, AccountManager.AccountID target, String currentGlobalGuid, String socialLoginId, String email, String googleClientId, String accessToken)
	{
		JSONObject root = null;
		JSONObject obj = new JSONObject();
		JSONObject sourceobj = new JSONObject();
		AccountManager.log("ACCESS TOKEN present: " + (accessToken != null));
		// A source other than TALRIRA, FACEBOOK or GOOGLE leaves sourceobj empty, but the
		// request is still sent.
		if(source == AccountManager.AccountID.TALRIRA)
		{
			try
			{
				sourceobj.put("platform", "email");
				sourceobj.put("id", email);
			} catch (Exception e)
			{
				AccountManager.log("connectAccounts : " + e);
				return null;
			}
		} else if(source == AccountManager.AccountID.FACEBOOK)
		{
			try
			{
				sourceobj.put("platform", "facebook");
				sourceobj.put("id", socialLoginId);
			} catch (Exception e)
			{
				AccountManager.log("connectAccounts : " + e);
				return null;
			}
		} else if(source == AccountManager.AccountID.GOOGLE)
		{
			try
			{
				sourceobj.put("platform", "google");
				sourceobj.put("id", socialLoginId);
			} catch (Exception e)
			{
				AccountManager.log("connectAccounts : " + e);
				return null;
			}
		}
		
		JSONObject auth = new JSONObject();
		long time = System.currentTimeMillis();
		try
		{
			auth.put("protocol_ver", getProtocolVersion());
			auth.put("keyhash", getKeyHash(time));
			auth.put("time", String.valueOf(time));
			auth.put("device_guid", getDeviceGUID());
			auth.put("global_guid", currentGlobalGuid);
			String address = "";
			if(target == AccountManager.AccountID.TALRIRA)
			{
				auth.put("auth_type", "token");
				auth.put("email", email);
				auth.put("access_token", accessToken);
				address = "api/connect_email";
			} else if(target == AccountManager.AccountID.FACEBOOK)
			{
				auth.put("auth_type", "fbtoken");
				auth.put("fbtoken", accessToken);
				address = "api/connect_fb";
			} else if(target == AccountManager.AccountID.GOOGLE)
			{
				auth.put("auth_type", "googletokenid");
				auth.put("client_id", googleClientId);
				auth.put("id_token", accessToken);
				address = "api/connect_google";
			} else
			{
				// An unsupported target returns before any request is made, and root is still null
				// at this point.
				return root;
			}
			// For a Google target, client_id and id_token use the same field names that
			// registerGoogle sends.
			obj.put("auth", auth);
			obj.put("source", sourceobj);
			AccountManager.log("Connect accounts " + address);
			HttpResponse response = httpPost(address, obj);
			if(response==null)
			{
			} else
			{
				AccountManager.log("Response code is " + response.getStatusLine().getStatusCode());
				int resCode = response.getStatusLine().getStatusCode();
				if(resCode == 200)
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line = in.readLine();
					in.close();
					JSONObject result = new JSONObject(line);
					root = result;
				} 
			}
		} catch (Exception e)
		{
			AccountManager.log("connectAccounts : " + e);
		}
		
		
		return root;

	}
	
	public void login()
	{
		
	}
	
	public void logout()
	{
		
	}
	
}
