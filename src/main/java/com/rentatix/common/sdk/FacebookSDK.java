/*
 * Wraps Facebook login, purchase logging and app invites, and reports login outcomes to native
 * code. initWhenAppStarts must run first: it creates the event logger and registers the login
 * callback on the CallbackManager. Login results reach that callback only when the activity
 * forwards them to the manager. Outcomes are posted as notifications named by the three constants,
 * with JSON arguments for success and error.
 */
package com.rentatix.common.sdk;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.rentatix.common.Native;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSDK extends GameSDK {

    /**
     * These are the notification names native code receives: success carries token and user_id,
     * cancel carries nothing, and error carries the message.
     */
    public static final String FACEBOOK_LOGIN_SUCCESS = "facebook_login_success";
    public static final String FACEBOOK_LOGIN_CANCEL = "facebook_login_cancel";
    public static final String FACEBOOK_LOGIN_ERROR = "facebook_login_error";

    // activity results that are not purchases come here through GameActivity.onActivityResult
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Stays null until initWhenAppStarts, so calling logFacebookPurchase before then throws
     * NullPointerException.
     */
    private AppEventsLogger logger = null;

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public void initWhenAppStarts(Activity activity) {
        logger = AppEventsLogger.newLogger(activity.getApplicationContext());

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", loginResult.getAccessToken().getToken());
                    jsonObject.put("user_id", loginResult.getAccessToken().getUserId());
                    // A JSONException is swallowed, so in that case native hears nothing about the
                    // login.
                    Native.postNotification(FACEBOOK_LOGIN_SUCCESS, jsonObject);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onCancel() {
                Native.postNotification(FACEBOOK_LOGIN_CANCEL);
            }

            @Override
            public void onError(FacebookException error) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // A null message leaves the key out, because org.json drops null values, so
                    // native then receives an empty object.
                    jsonObject.put("error", error.getMessage());
                    Native.postNotification(FACEBOOK_LOGIN_ERROR, jsonObject);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * An amount that is not a number throws here, and AOMSDK drops it.
     */
    public void logFacebookPurchase(String amount, String currency) {
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency; for example, "0.99" with "USD" logs one purchase.
        logger.logPurchase(new BigDecimal(amount), Currency.getInstance(currency));
    }

    public void loginFacebook(Activity activity) {
        // Only the public_profile read permission is requested; the outcome reaches the callback
        // registered in initWhenAppStarts.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public void logoutFacebook() {
        LoginManager.getInstance().logOut();
    }

    public void inviteFacebookFriends(Activity activity, String appLinkUrl, String previewImageUrl) {
        AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .setPreviewImageUrl(previewImageUrl)
                .build();
        // No callback is attached, so whether invites were sent is not reported.
        AppInviteDialog.show(activity, content);
    }
}
