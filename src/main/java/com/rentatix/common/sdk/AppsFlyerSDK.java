/*
 * At app start, registers an AppsFlyer conversion listener and then starts tracking on the
 * Application. Install conversion data and app-open attribution maps go straight to AOMSDK's
 * static setters. The two failure callbacks only log under TAG, so AOMSDK keeps whatever it held
 * before.
 */
package com.rentatix.common.sdk;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AppsFlyerSDK extends GameSDK {

    private static final String TAG = "AppsFlyerSDK";

    @Override
    public void initWhenAppStarts(Activity activity) {
        // Install conversion data and app-open attribution are kept in AOMSDK for the game.
        AppsFlyerLib.getInstance().registerConversionListener(activity.getApplicationContext(), new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                AOMSDK.setConversionData(conversionData);
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.i(TAG, "conversion failure " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                AOMSDK.setAppOpenAttribution(attributionData);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i(TAG, "attribution failure " + errorMessage);
            }
        });
        // Tracking starts only after the listener above is registered, and it is given the
        // Application rather than the activity.
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
    }
}
