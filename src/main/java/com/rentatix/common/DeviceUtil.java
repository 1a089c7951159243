/*
 * Static helpers that give the game layer the device identity, a JSON device description, the
 * local hour and a way to shut down. Identity calls go through DeviceUUID using the Cocos2dx
 * context. getDeviceInfo and exitGame use the activity held by AOMSDK, so that activity must be
 * set before they run. getDeviceInfo builds one JSONObject step by step, and optional parts sit in
 * their own try blocks so a failure there only omits that key.
 */
package com.rentatix.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.rentatix.common.sdk.AOMSDK;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {

	/**
	 * Each call builds a fresh DeviceUUID; the stored preference is what keeps the value stable
	 * across calls.
	 */
	public static String getDeviceUUID(){
		return DeviceUUID.obtain(Cocos2dxActivity.getContext()).getDeviceUUID();
	}

	public static void setDeviceUUID(String uuid){
		DeviceUUID.obtain(Cocos2dxActivity.getContext()).setDeviceUUID(uuid);
	}

	public static String getDeviceModel(){
		return Build.MODEL;
	}

	/**
	 * Returns an empty string when the package lookup or a JSON put fails; other unchecked
	 * exceptions outside the inner try blocks, such as a null system service, propagate to the
	 * caller.
	 */
	public static String getDeviceInfo(){
		try {
			JSONObject dev = new JSONObject();
			Context context = AOMSDK.getActivity().getApplicationContext();

			dev.put("model", Build.MODEL);
			dev.put("os_version", Build.VERSION.RELEASE);                       
			dev.put("os_build",String.valueOf(Build.VERSION.SDK_INT));
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String simOperator = tm.getSimOperator();
			dev.put("operator_name", simOperator);
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			// network_type is left out when there is no active network.
			if (info != null)
			{
				dev.put("network_type", info.getType());
			}
			DisplayMetrics dm = new DisplayMetrics();
			AOMSDK.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			dev.put("screen_w", dm.widthPixels);
			dev.put("screen_h", dm.heightPixels);
			dev.put("scale", 1); // fixed value
			// Flags 0 asks for basic package info only, which is enough for versionCode and
			// versionName.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			dev.put("app_build", String.valueOf(pi.versionCode));
			dev.put("app_version", pi.versionName);
			try {

				// first line of /proc/meminfo is "MemTotal: <kB> kB"
				FileReader fileReader = new FileReader("/proc/meminfo");
				BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
				String memStr = bufferedReader.readLine();
				// For example "MemTotal:   3800000 kB" splits into three fields, and index 1
				// parses to 3800000.
				String[] memFields = memStr.split("\\s+");
				long memTotalKb = Long.parseLong(memFields[1]);
				bufferedReader.close();
				dev.put("memory_size", memTotalKb);
			} catch(IOException e) {}
			
			
			try 
			{ 
				InputMethodManager imm = (InputMethodManager) AOMSDK.getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				List<InputMethodInfo> keyboards = imm.getEnabledInputMethodList();
				// Only the first enabled input method is reported, and the key is omitted when the
				// list is empty.
				if(keyboards.size() > 0){
					dev.put("input_method", keyboards.get(0).getPackageName());
				}
				
			}
			catch(Exception ex) 
			{
				
			}
			
			try {
				// The attribution map is copied entry by entry into a nested object; a null map
				// omits the conversion key.
				Map<String, String> conversionMap = AOMSDK.getConversionData();
				if (conversionMap != null) {
					JSONObject conversionObj = new JSONObject();
					for (Map.Entry<String, String> entry : conversionMap.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						conversionObj.put(key, value);
					}
                    dev.put("conversion", conversionObj);
				}
			} catch (Exception e) {

			}	

			try {
				// Same copy pattern as conversion, stored under app_open.
				Map<String, String> appOpenMap = AOMSDK.getAppOpenAttribution();
				if (appOpenMap != null) {
					JSONObject appOpenObj = new JSONObject();
					for (Map.Entry<String, String> entry : appOpenMap.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						appOpenObj.put(key, value);
					}
					dev.put("app_open", appOpenObj);
				}
			} catch (Exception e) {

			}											
			return dev.toString();	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Does nothing when no activity is set. Otherwise finish and exit run on the Timer's
	 * background thread after 1 ms, so the caller returns before the process ends.
	 */
	public static void exitGame(){
		if (AOMSDK.getActivity() != null) {
			Timer timerShutDown = new Timer();
			TimerTask taskShutDown = new TimerTask() {
				@Override
				public void run() {
					AOMSDK.getActivity().finish();
					System.exit(0);
				}
			};
			timerShutDown.schedule(taskShutDown, 1);
		}
	}
	
	/**
	 * Hour 0 to 23 in the device's default time zone, for example 14 at 2:30 PM local time.
	 */
	public static int getLocalHour(){
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());  
		return cal.get(Calendar.HOUR_OF_DAY);
	}
}
