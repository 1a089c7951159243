/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib. There is no attribution service here: it holds
 * the registered conversion listener but reports no attribution of its own (a test may hand that
 * listener data, as the service would), and it writes each tracked event to the log, tag
 * "AppsFlyer", as "trackEvent <name> <values as JSON>" instead of sending it.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener = null;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }

    public void startTracking(Application application) {
        Log.i(TAG, "startTracking " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + new JSONObject(eventValues));
    }
}
