/*
 * Performs a blocking HTTP GET with an Apache DefaultHttpClient and returns only the first line of
 * the response body. callUrl logs the URL and hands it to a new UrlOpener's execute.
 */
package com.talrira.fsadsdk.advertising.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {

    public static String sendJsonRequest(String uri) {
        
        // The result stays "" whenever anything throws, because the catch swallows every
        // exception. It is null if the body has no line at all, since readLine returns null at the
        // end of the stream.
        String result = "";
        URI url;
        DefaultHttpClient client = new DefaultHttpClient();
        
        try { 
            url = new URI(uri);
            HttpResponse resp;
            
            resp = client.execute(
                    new HttpGet(url));

            BufferedReader r = new BufferedReader(new InputStreamReader(
                    resp.getEntity().getContent(), "UTF-8"));

            try {
            // Only the first line is kept, so a body spread over several lines comes back
            // truncated.
            String output = r.readLine();
            result = output;
            } finally {
                r.close();
            }
            
        } catch (Exception e) {
        } finally {
            // A new client is created for each call. Shutting down its connection manager here
            // releases it on both success and failure.
            client.getConnectionManager().shutdown();
        }
        
        return result;
    }
    
    
    public static void callUrl(String url){
        AdUtils.log("Calling URL: "+url);
        new UrlOpener().execute(url);
    }
    
}
