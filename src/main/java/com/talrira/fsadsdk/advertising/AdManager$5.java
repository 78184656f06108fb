package com.talrira.fsadsdk.advertising;

import android.util.Log;

import b.a.a.c;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Does network work on its own thread. Any failure is printed and dropped, so callers get no
 * result.
 */
class AdManager$5 extends Thread
{

    AdManager$5(AdManager manager, String s) {
        this.manager = manager;
        guid = s;
    }

    @Override
    public void run()
    {
        AdUtils.log("Starting POST request");
        try{
        	DefaultHttpClient httpClient = new DefaultHttpClient();
        	// The same base address is used for the request and the log line; it is expected to
        	// end with a slash.
        	HttpPost post = new HttpPost(manager.mBaseAddress + "api/incr_promo_impressions");
        	post.addHeader("content-type", "application/json");
        	AdUtils.log("POST: " + manager.mBaseAddress + "api/startup_request");
        	c root_json = new c();
        	c data_json = new c();
        	Log.e("", "package_name "+manager.getPackageName() );
        	data_json.put("jsonver", 1);
        	data_json.put("package_name", manager.getPackageName());
        	data_json.put("platform", manager.getPlatformName());
        	// Sends only the country part of the default locale, not the language.
        	data_json.put("locale", Locale.getDefault().getCountry());
        	data_json.put("mcc", manager.getNetworkMcc());
        	data_json.put("version", manager.getCurrentVersionCode());
        	data_json.put("guid", guid);
        	data_json.put("aid", "");
        	// The request body nests every field under a "data" key.
        	root_json.put("data", data_json);
        	post.setEntity(new StringEntity(root_json.a()));
        	AdUtils.log("POST: " + root_json.a());
        	// This blocks this thread until the server answers or the client gives up.
        	HttpResponse response =httpClient.execute(post);
        	StatusLine status = response.getStatusLine();
        	  
            if (status != null) {
            	status.getStatusCode();
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    final AdManager manager;
    final String guid;
}
