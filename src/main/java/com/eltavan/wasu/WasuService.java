/*
 * Builds a device ID from a fixed prefix plus the MAC address with ":" and "-" removed. The MAC is
 * read from a system property through SystemProps. The Wi-Fi lookup reads the static context, so a
 * WasuService must be constructed before it runs. getUnixMACAddress_org instead parses the output
 * of "busybox ifconfig eth0".
 */
package com.eltavan.wasu;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class WasuService {
	/**
	 * Static, so every instance shares it and the last constructor call wins; getWifiMacAddress
	 * throws NullPointerException while it is null.
	 */
	static Context context=null;
	
	public WasuService(Context ctx)
	{
		context=ctx;
	}
	
	public static String getTVID()
	{

		String mac=getLocalMacAddress();
		if (mac!= null){
			// For example "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which is then appended to
			// the prefix.
			mac=mac.replaceAll(":","");
			mac=mac.replaceAll("-","");
		}
		else 
			mac="";
		System.out.println("mac:"+mac);		
		return "030197162"+mac;		
	}
	public static String getLocalMacAddress()
	{		
	    String mac= getUnixMACAddress();
	    if (mac==null)
	    	mac=getWifiMacAddress();
		return mac;	
		
	}
	
	public static String getWifiMacAddress()
	{
	    WifiManager wifiMgr = (WifiManager) context.getSystemService( Context.WIFI_SERVICE); 
	    WifiInfo wifiInfo=wifiMgr.getConnectionInfo(); 
	    return wifiInfo.getMacAddress(); 
	}
	public static String getUnixMACAddress_org()
	{
		String mac=null;
	    BufferedReader bufferedReader = null;  
	    try 
	    {  
	        Process process = Runtime.getRuntime()  
	                .exec("busybox ifconfig eth0");  
	        bufferedReader = new BufferedReader(new InputStreamReader(  
	                process.getInputStream()));  
	        String line;  
	        while ((line = bufferedReader.readLine()) != null) 
	        {  
	            int index = line.toLowerCase().indexOf("hwaddr");  
	            if (index >= 0) 
	            {  
	                // Skips "hwaddr" plus one separator char, so "HWaddr AA:BB:CC:DD:EE:FF" yields
	                // "AA:BB:CC:DD:EE:FF". Only the first matching line is used.
	                mac = line.substring(index + "hwaddr".length() + 1).trim();  
	                break;  
	            }  
	  
	        }  
	    } 
	    catch (IOException e) 
	    {  
	        e.printStackTrace();  
	    } 
	    finally 
	    {  
	        if ( bufferedReader != null )
	        {  
	            try 
	            {  
	            	bufferedReader.close();  
	            } 
	            catch (IOException e)
	            {  
	                e.printStackTrace();  
	            }  
	        }  
	    }
	    return mac;
	}
	
	public static String getUnixMACAddress()
	{
		String mac=SystemProps.get("ro.ubootenv.varible.prefix.ethaddr");
		if (mac==null)
		{
			Log.e("WasuService","failed to get mac....");
			// A fixed all-zero address keeps this method's result non-null, so getTVID still gets
			// a 12-digit suffix when the property is missing.
			mac="00:00:00:00:00:00";
		}
		else
			Log.d("WasuService","get mac address:"+mac);
		return mac;
	}
	
	
}
