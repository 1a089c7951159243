/*
 * Static entry point that fans Android lifecycle and game start-up calls out to a list of GameSDK
 * integrations, and offers billing, Facebook, AppsFlyer and logging helpers. initWhenAppStarts
 * fills the list once. initWhenGameStarts stores the activity that initWhenGameStarted, destroy,
 * openUrl and several helpers rely on, so it has to run before them. Each integration call sits in
 * its own try, so one failing SDK does not stop the rest. Game log events travel as JSON with an
 * event_name field through Native.postNotification under the name game_log.
 */
package com.rentatix.common.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.CallbackManager;
import com.rentatix.common.Native;
import com.rentatix.common.Net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AOMSDK {

    private static final String TAG = "AOMSDK";

    /**
     * Integrations in call order; as a copy-on-write list, each loop iterates over a snapshot
     * taken when the loop starts.
     */
    private static CopyOnWriteArrayList<GameSDK> sdks = new CopyOnWriteArrayList<GameSDK>();

    // AppsFlyer
    private static AppsFlyerSDK appsFlyerSDK = new AppsFlyerSDK();

    // chart boost
    private static ChartboostSDK chartboostSDK = new ChartboostSDK();

    // facebook
    private static FacebookSDK facebookSDK = new FacebookSDK();

    // helpshift
    private static HelpshiftSDK helpshiftSDK = new HelpshiftSDK();

    // payment
    private static PaySDK paySDK = new PaySDK();

    // activity
    private static Activity mActivity = null;

    // appsflyer conversion data
    private static Map<String, String> conversionData = new HashMap<>();

    // app open
    private static Map<String, String> appOpenAttribution = new HashMap<>();

    public static AOMIabHelper getIabHelper() {

        return paySDK.getIabHelper();
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static CallbackManager getCallbackManager() {
        return facebookSDK.getCallbackManager();
    }

    public static Map<String, String> getConversionData() {
        return conversionData;
    }

    /**
     * Stores a copy, so later changes to the caller's map do not show here; getConversionData
     * returns the stored map itself.
     */
    public static void setConversionData(Map<String, String> conversionData) {
        AOMSDK.conversionData = new HashMap<>(conversionData);
    }

    public static Map<String, String> getAppOpenAttribution() {
        return appOpenAttribution;
    }

    /**
     * Copies the map in the same way as setConversionData.
     */
    public static void setAppOpenAttribution(Map<String, String> appOpenAttribution) {
        AOMSDK.appOpenAttribution = new HashMap<>(appOpenAttribution);
    }

    /**
     * Registers the seven integrations only while the list is empty, so a second call re-runs
     * initWhenAppStarts on the same instances without adding duplicates. A null activity does
     * nothing.
     */
    public static void initWhenAppStarts(Activity activity) {

        if (activity != null) {

            if (sdks.isEmpty()) {
                sdks.add(new BuglySDK());
                sdks.add(appsFlyerSDK);
                sdks.add(chartboostSDK);
                sdks.add(new NotificationSDK());
                sdks.add(facebookSDK);
                sdks.add(helpshiftSDK);
                sdks.add(paySDK);
            }

            for (GameSDK sdk : sdks) {
                try {
                    sdk.initWhenAppStarts(activity);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Records the activity used by later calls, replacing any earlier one, before the integrations
     * run.
     */
    public static void initWhenGameStarts(Activity activity) {

        if (activity != null) {

            mActivity = activity;

            for (GameSDK sdk : sdks) {
                try {
                    sdk.initWhenGameStarts(activity);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Uses the activity stored by initWhenGameStarts and does nothing before that has run.
     */
    public static void initWhenGameStarted() {

        if (mActivity != null) {

            for (GameSDK sdk : sdks) {
                try {
                    sdk.initWhenGameStarted(mActivity);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Forwards only to the payment integration.
     */
    public static void doUpdate() {

        if (paySDK != null) {
            try {
                paySDK.doUpdate();
            } catch (Exception ex) {
            }
        }
    }

    public static void onStart(Activity activity) {

        if (activity != null) {

            for (GameSDK sdk : sdks) {
                try {
                    sdk.onStart(activity);
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void onStop(Activity activity) {

        if (activity != null) {

            for (GameSDK sdk : sdks) {
                try {
                    sdk.onStop(activity);
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void onResume(Activity activity) {

        if (activity != null) {

            for (GameSDK sdk : sdks) {
                try {
                    sdk.onResume(activity);
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void onPause(Activity activity) {

        if (activity != null) {

            for (GameSDK sdk : sdks) {
                try {
                    sdk.onPause(activity);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * When Chartboost.onBackPressed returns false, the game is told through the ui_back_pressed
     * notification.
     */
    public static void onBackPressed() {

        // Chartboost
        try {
            if (!Chartboost.onBackPressed())
                Native.postNotification("ui_back_pressed");
        } catch (Exception ex) {
        }
    }

    /**
     * Needs the stored activity, otherwise nothing happens. Calls onPause, not onStop, on every
     * integration, then clears WebView cookies and shuts down Net, each step in its own try.
     */
    public static void destroy() {

        if (mActivity != null) {

            for (GameSDK sdk : sdks) {
                try {
                    sdk.onPause(mActivity);
                } catch (Exception ex) {
                }
            }

            try {
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception ex) {
            }

            try {
                Net.getInstance().onDestroy();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns true as soon as any integration reports a third-party screen. An exception from one
     * integration leaves the result false and moves on; an empty list gives false.
     */
    public static boolean isThirdPartyIntentShowing() {

        boolean result = false;

        for (GameSDK sdk : sdks) {
            try {
                result = sdk.isThirdPartyIntentShowing();
            } catch (Exception ex) {
            }

            if (result)
                break;
        }

        return result;
    }


    /**
     * Only billing results are routed here: no helper gives false, and an exception gives true.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        try {
            if (paySDK != null && paySDK.getIabHelper() != null) {

                handled = paySDK.getIabHelper().handleActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            Log.e("AOM", ex.getMessage());
            handled = true;
        }
        return handled;
    }

    /**
     * Before initWhenGameStarts mActivity is null, and the resulting exception is only logged.
     */
    public static void openUrl(String url) {
        try {
            Log.i("AOM", "openUrl " + url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            mActivity.startActivity(i);
        } catch (Exception ex) {
            Log.e("AOM", ex.getMessage());
        }
    }

    public static void logEvent(String name) {

    }

    public static void logEvent(String name, String jsonString) {

    }

    public static void sendLogEvent(String name) {

        try {
            JSONObject object = new JSONObject();
            object.put("event_name", name);

            Native.postNotification("game_log", object.toString());
        } catch (Exception ex) {

        }
    }

    /**
     * The extra data must be a JSON object string; if parsing fails, nothing is sent. An
     * event_name key already in it is overwritten.
     */
    public static void sendLogEvent(String name, String jsonString) {

        try {
            JSONObject object = new JSONObject(jsonString);

            object.put("event_name", name);
            Native.postNotification("game_log", object.toString());
        } catch (Exception ex) {

        }
    }

    /**
     * Adds event_name to the caller's object in place.
     */
    public static void sendLogEvent(String name, JSONObject object) {

        try {
            object.put("event_name", name);
            Native.postNotification("game_log", object.toString());
        } catch (Exception ex) {

        }
    }

    /**
     * Input events all use event_name input and carry the action name under a_name.
     */
    public static void sendInputLogEvent(String name) {

        try {
            JSONObject object = new JSONObject();
            object.put("event_name", "input");
            object.put("a_name", name);

            Native.postNotification("game_log", object.toString());
        } catch (Exception ex) {

        }
    }

    public static void sendInputLogEvent(String name, JSONObject object) {

        try {
            object.put("event_name", "input");
            object.put("a_name", name);
            Native.postNotification("game_log", object.toString());
        } catch (Exception ex) {

        }
    }

    public static void logTimedEvent(String name) {

    }

    public static void logTimedEvent(String name, String jsonString) {

    }

    public static void endTimedEvent(String name) {

    }

    /**
     * Sends one value under the key value; before initWhenGameStarts getActivity is null and the
     * event is dropped.
     */
    public static void logAppsFlyerEventWithString(String eventName, String valueName) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("value", valueName);
            AppsFlyerLib.getInstance().trackEvent(getActivity().getApplicationContext(), eventName, eventValue);
        } catch (Exception ex) {

        }
    }

    /**
     * Copies only the top-level keys, so nested objects or arrays stay as JSONObject or JSONArray
     * values; invalid JSON or a missing activity drops the event.
     */
    public static void logAppsFlyerEventWithJSON(String eventName, String eventValue) {
        try {
            JSONObject object = new JSONObject(eventValue);

            Map<String, Object> eventValueMap = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                eventValueMap.put(key, value);
            }

            AppsFlyerLib.getInstance().trackEvent(getActivity().getApplicationContext(), eventName, eventValueMap);

        } catch (Exception ex) {

        }
    }

    public static void logFacebookPurchase(String amount, String currency) {
        try {
            facebookSDK.logFacebookPurchase(amount, currency);
        } catch (Exception ex) {

        }
    }

    /**
     * Uses the stored activity, so login before initWhenGameStarts gets null; any exception is
     * swallowed.
     */
    public static void loginFacebook() {
        try {
            facebookSDK.loginFacebook(mActivity);
        } catch (Exception ex) {

        }
    }

    public static void logoutFacebook() {
        try {
            facebookSDK.logoutFacebook();
        } catch (Exception ex) {

        }
    }

    public static void inviteFacebookFriends(String appLinkUrl, String previewImageUrl) {
        try {
            facebookSDK.inviteFacebookFriends(mActivity, appLinkUrl, previewImageUrl);
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the default locale's region, which is empty when the locale has none.
     */
    public static String getCountryCode() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    /**
     * Region TW or HK gives zh-TW whatever the language. Otherwise the language code is used, with
     * the three legacy codes replaced: language iw gives he, while en stays en. Any exception
     * yields an empty string.
     */
    public static String getLanguageCode() {
        String languCode = "";
        try {
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            if (country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("HK")) {
                languCode = "zh-TW";
            }
            else {
                String languageCode = locale.getLanguage();

                // map legacy ISO 639 codes to their current form
                Map<String, String> fixCode = new HashMap<String, String>();
                fixCode.put("in", "id");
                fixCode.put("iw", "he");
                fixCode.put("ji", "yi");

                Set<Map.Entry<String, String>> set = fixCode.entrySet();
                Iterator<Map.Entry<String, String>> i = set.iterator();
                boolean found = false;
                while (i.hasNext()) {
                    Map.Entry<String, String> me = i.next();

                    if (languageCode.equalsIgnoreCase(me.getKey())) {
                        languCode = me.getValue();
                        found = true;
                        break;
                    }

                }

                if (!found) {
                    languCode = languageCode;
                }
            }
        } catch (Exception e) {
            languCode = "";
            if (e != null) {
                e.printStackTrace();
            }
        }
        return languCode;
    }

    /**
     * Returns {} when the map is empty. Because the return sits in finally, a failure partway
     * still returns the keys copied so far.
     */
    public static String getConversionJSON() {
        JSONObject conversionJSON = new JSONObject();
        try {
            Map<String, String> conversionData = getConversionData();
            for (Map.Entry<String, String> element : conversionData.entrySet()) {
                conversionJSON.put(element.getKey(), element.getValue());
            }
        } catch (Exception e) {
        } finally {
            return conversionJSON.toString();
        }
    }

    /**
     * Converts the app-open attribution map in the same way, with the same empty and failure
     * behaviour.
     */
    public static String getAppOpenJSON() {
        JSONObject appOpenJSON = new JSONObject();
        try {
            Map<String, String> appOpenData = getAppOpenAttribution();
            for (Map.Entry<String, String> element : appOpenData.entrySet()) {
                appOpenJSON.put(element.getKey(), element.getValue());
            }
        } catch (Exception e) {
        } finally {
            return appOpenJSON.toString();
        }
    }

    public static FacebookSDK getFacebookSDK() {
        return facebookSDK;
    }
}
