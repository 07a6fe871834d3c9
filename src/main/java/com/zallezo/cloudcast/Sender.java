/*
 * Sends push messages to one device through an HTTP POST to the messaging endpoint, after a rate
 * limit that counts every send in App's static fields. send uses the limit's result to post, warn,
 * or drop the message; the post runs on an AsyncTask and reports failure with a toast.
 */
package com.zallezo.cloudcast;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class Sender {

	public void send(String regId, String payload) {
		
		// 0 sends the message, 1 warns and drops it, and 2 drops it after checkRateLimit has shown
		// its own toast.
		int flag = checkRateLimit();
		
		if(flag == 0) {
			new SendTask().execute(regId, payload);
		} else if(flag == 1 && App.appContext != null) {
			// Toasts go to the main thread, since send is also called from PlayerService's worker.
			new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
				Toast.makeText(App.appContext, R.string.too_many_clicks, Toast.LENGTH_SHORT).show(); } });
		}
	}
	
	/**
	 * Up to 20 sends are allowed per window. Past 20, while less than a minute has passed since
	 * throttleUntil, sends 21 to 30 return 1; each later send raises the multiplier, sets
	 * throttleUntil to now plus that many minutes, and returns 2. For example, the 31st send
	 * within a minute sets the multiplier to 2 and refuses sends until three minutes later, unless
	 * further sends push that time out. After the window passes, the next send over 20 resets
	 * everything and is allowed.
	 */
	private int checkRateLimit() {
		
		if(App.throttleUntil == null) {
			App.throttleUntil = new Date();
			App.clickCount = 0;
			App.throttleMultiplier = 1;
		}
		
		App.clickCount++;
		
		if(App.clickCount > 20) {
			if(new Date().before(new Date(App.throttleUntil.getTime() + 1 * 60 * 1000))) {
				if(App.clickCount > 30) {
					App.throttleMultiplier++;
					App.throttleUntil = new Date(new Date().getTime() + App.throttleMultiplier * 60 * 1000);
					
					if(App.appContext != null) {
						final String text = App.appContext.getString(R.string.way_too_many_clicks, App.throttleMultiplier);
						new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
							Toast.makeText(App.appContext, text, Toast.LENGTH_SHORT).show(); } });
					}

					return 2; // blocked
				}
				return 1; // limit exceeded
			} else {
				App.throttleUntil = new Date();
				App.clickCount = 0;
				App.throttleMultiplier = 1;
			}
		}
		
		return 0; // allowed
	}
	
	private class SendTask extends AsyncTask<String, Void, String> {

		JSONObject payload = null;
		
		protected String doInBackground(String... data) {
			
			String response = null;  
			  
			DefaultHttpClient httpClient = new DefaultHttpClient();
	 
			try {
				// The GCM_URL preference can override the endpoint; App.appContext must already be
				// set.
				HttpPost httpPost = new HttpPost(PreferenceManager.getDefaultSharedPreferences(App.appContext).getString("GCM_URL", "https://android.googleapis.com/gcm/send"));
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setHeader("Authorization", "key=" + BillingUtils.getZeroText() + "");
				
				JSONObject json = new JSONObject();
				// The body is {registration_ids: [regId], data: payload}; if the payload is not
				// valid JSON text, the send is logged and abandoned.
				json.put("registration_ids", new JSONArray().put(data[0]));
				payload = new JSONObject(data[1]);
				json.put("data", payload);
				
				HttpEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);
				httpPost.setEntity(entity);
				
				HttpResponse result = httpClient.execute(httpPost);
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));
				String line = null;
				StringBuilder sb = new StringBuilder();
				
				try {
					line = reader.readLine();
					
					while(line != null) {
						sb.append(line);
						line = reader.readLine();
					}
					
				} finally {
					reader.close();
				}
				
				response = sb.toString();
			} catch (Exception e) { 
				Log.e("CLOUDCAST", "Sender.SendTask.doInBackground Error", e);
			} finally {
				// Releases the client's connections whether or not the post succeeded.
				httpClient.getConnectionManager().shutdown();
			}
			
			return response;
		}

        protected void onPostExecute(String response) {
        	
        	try {
        		if(App.appContext != null) {
        			if(response != null) {
        				JSONObject json = new JSONObject(response);
        				// A positive success count is the only case without an error toast; a null
        				// response, from any failure above, shows one.
        				if(json.optInt("success") > 0) {
        					return;
        				}
        			}
        			
        			Toast.makeText(App.appContext, R.string.error_connect, Toast.LENGTH_LONG).show();
        		}
        	} catch(Exception e) {
        		Log.e("CLOUDCAST", "Sender.SendTask.onPostExecute Error", e);
        	}
        }
    }
}
