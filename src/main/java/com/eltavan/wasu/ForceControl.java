/*
 * Controls a local P2P streaming service in two ways: a system property switches it on or off, and
 * channel commands go as HTTP GET requests to a command endpoint on the loopback address at port
 * 9906. setupForceTV and killForceTV write the property through SystemProps.set. The channel and
 * exit methods each build a cmd.xml query URL and pass it to forceQuest, which reports success
 * only for an HTTP 200 reply.
 */
package com.eltavan.wasu;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ForceControl {
	/**
	 * Property written with the start value by setupForceTV and the stop value by killForceTV.
	 */
	public static final String Prop_WasuTV = "persist.service.wasutv.enable";
	public static final String Prop_WasuTV_Start = "1";
	public static final String Prop_WasuTV_Stop = "0";
	public static final String TAG = "ForceControl";
	

	
	public boolean setupForceTV(){
		Log.d(TAG, "start Force P2P.........");
		SystemProps.set(Prop_WasuTV, Prop_WasuTV_Start); 
	    return true;
	}
	
	
	/**
	 * Only logs the flag and returns true; nothing is started here.
	 */
	public boolean startupForceTV(boolean iscdn){
		Log.d(TAG, "start something" + iscdn);
		return true;
	}
	
	public boolean openChannel(String server,String id){
		Log.d(TAG, "open force channel,p2p server:" +  server + " channel id:" + id);
		// The caller's server is suffixed with ":9906", so pass a bare host; id and server are
		// inserted into the query exactly as given.
		String httpUrl = "http://127.0.0.1:9906/cmd.xml?cmd=start_chan&id=" 
				+ id + "&server=" + server + ":9906";
		return forceQuest(httpUrl);
	}
	
	public boolean pauseChannel(String id){
		Log.d(TAG, "pause force channel,channel id " +  id );		
		String httpUrl = "http://127.0.0.1:9906/cmd.xml?cmd=pause_chan&id=" + id;
		// The forceQuest result is discarded, so pauseChannel returns true even when the request
		// fails.
		forceQuest(httpUrl);
		return true;
	}
	
	public boolean resumeChannel(String id){
		Log.d(TAG, "resume force channel,channel id " + id );
		String httpUrl = "http://127.0.0.1:9906/cmd.xml?cmd=resume_chan&id=" + id;
		return forceQuest(httpUrl);
	}
	
	public boolean closeChannel(String id){
		Log.d(TAG, "close force channel, channel id: " + id );
		String httpUrl = "http://127.0.0.1:9906/cmd.xml?cmd=stop_chan&id=" + id;
		return forceQuest(httpUrl);
	}
	
	
	public boolean exitForcetv()
	{
		Log.d(TAG, "exit force tv");
		String httpUrl = "http://127.0.0.1:9906/cmd.xml?cmd=exit_process";
		return forceQuest(httpUrl);
	}
	

	public boolean killForceTV(){
		Log.d(TAG, "stop Force P2P.........");
		SystemProps.set(Prop_WasuTV, Prop_WasuTV_Stop); 
	    return true;
	}

	public boolean stopAllchan(){
		Log.d(TAG, "stop all chan");
		String httpUrl = "http://127.0.0.1:9906/cmd.xml?cmd=stop_all_chan";
		return forceQuest(httpUrl);
	}
	/**
	 * Creates a fresh client per call, so no connection state carries over between commands. Any
	 * status other than 200 logs the response body and returns false. A protocol or I/O failure
	 * prints the stack trace and also returns false.
	 */
	public boolean forceQuest(String questUrl) {
		Log.d(TAG, "quest force channel,quest url:" + questUrl);
		HttpGet request = new HttpGet(questUrl);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return true;
			} else {
				@SuppressWarnings("deprecation")
				String str = EntityUtils.toString(response.getEntity());
				Log.d(TAG, "the quest url error is " + str);
			}
			return false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return true, so each call's connection
			// manager is always shut down.
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}
	
}
