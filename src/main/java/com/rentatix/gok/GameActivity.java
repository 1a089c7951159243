/*
 * Hosts the game in a Cocos2d-x activity and forwards Android lifecycle calls, activity results,
 * the back key and third-party-intent checks to AOMSDK. onCreate publishes the activity through a
 * static getter, turns off the IPv6 address preference, then initializes Jni, AOMSDK and
 * InputHelper in that order. Each initializer has its own try block, so an exception in one is
 * printed and the next still runs. onStart and onResume call the SDK after the superclass, while
 * onStop, onPause and onDestroy call it before.
 */
package com.rentatix.gok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentatix.common.Jni;
import com.rentatix.common.input.InputHelper;
import com.rentatix.common.sdk.AOMSDK;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

import sfs2x.client.SmartFox;

public class GameActivity extends Cocos2dxActivity {

    private final String TAG = this.getClass().getSimpleName();

    public static final String UI_KEYBOARD_DID_SHOW = "ui_keyboard_did_show";
    public static final String UI_KEYBOARD_DID_HIDE = "ui_keyboard_did_hide";
    /**
     * Set in onCreate, so getInstance returns null until the first onCreate has run.
     */
    private static GameActivity instance = null;

    public static GameActivity getInstance() {
        return instance;
    }

    /**
     * Returns the first child of the window's content frame, or null if no content view has been
     * added yet.
     */
    private static View getRootView(Activity context) {
        return ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
    }

    public FrameLayout getRootFrameLayout() {
        return mFrameLayout;
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = GameActivity.this;

        // Makes name lookups prefer IPv4 addresses, and is set before any of the initializers
        // below run.
        System.setProperty("java.net.preferIPv6Addresses", "false");

        try{
            Jni.init(this);
        }
        catch (Exception e)
        {
            if(e!=null) {
                e.printStackTrace();
            }
        }
        try {
            // App-start setup runs before game-start setup, and both share one try block, so a
            // failure in the first skips the second.
            AOMSDK.initWhenAppStarts(this);
            AOMSDK.initWhenGameStarts(this);
        }
        catch (Exception e)
        {
            if(e!=null) {
                e.printStackTrace();
            }
        }
        try{
            // Needs the content view, which getRootView reads from the window, so it runs after
            // super.onCreate.
            InputHelper.init(this, getRootView(this));
        }
        catch (Exception e)
        {
            if(e!=null) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        try{
            // An exception here is printed and super.onDestroy still runs.
            AOMSDK.destroy();
        }
        catch (Exception e)
        {
            if(e!=null) {
                e.printStackTrace();
            }
        }
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

        // request code used by the Google Pay purchase flow
        if (requestCode == 10001) {
            Log.i(TAG, "return from google pay");
            // A result with code 10001 goes only to this handler, skipping both the superclass and
            // the callback manager. Any other code goes to both of those instead.
            AOMSDK.handleActivityResult(requestCode,resultCode,data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            AOMSDK.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        AOMSDK.onStart(this);
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: the SDK is notified before the superclass here, after it there.
        AOMSDK.onStop(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AOMSDK.onResume(this);


    }

    @Override
    protected void onPause() {
        AOMSDK.onPause(this);
        super.onPause();
    }

    @Override
    protected boolean isThirdPartyIntentShowing() {
        return AOMSDK.isThirdPartyIntentShowing();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed here; the key-up still reaches the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the activity unless AOMSDK does.
        AOMSDK.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after the base context is attached, letting classes from secondary dex files load.
        MultiDex.install(this);
    }

    private enum Status {
        DISCONNECTED, CONNECTED, CONNECTING, CONNECTION_ERROR, CONNECTION_LOST, LOGGED, IN_A_ROOM,
    }
    SmartFox sfsClient;
    private static final boolean DEBUG_SFS = true;

    Status currentStatus = null;

    /**
     * A 12-hour time with no AM/PM marker, e.g. 15:07:09 formats as "3:07:09".
     */
    private static final SimpleDateFormat logDateFormater = new SimpleDateFormat("h:mm:ss", Locale.US);

    private static final int COLOR_GREEN = Color.parseColor("#99FF99");
    private static final int COLOR_BLUE = Color.parseColor("#99CCFF");
    private static final int COLOR_GRAY = Color.parseColor("#cccccc");
    private static final int COLOR_RED = Color.parseColor("#FF0000");
    private static final int COLOR_ORANGE = Color.parseColor("#f4aa0b");
    private static final boolean VERBOSE_MODE = true;

    public static int rootInvisibleHeight = 0;

}
