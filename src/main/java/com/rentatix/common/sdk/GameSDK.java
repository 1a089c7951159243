package com.rentatix.common.sdk;

import android.app.Activity;

/**
 * The hooks that AOMSDK calls on each SDK from the activity's lifecycle. Each does nothing by
 * default, so an SDK overrides only what it uses.
 */
public abstract class GameSDK {

    public void initWhenAppStarts(Activity activity) {
    }

    public void initWhenGameStarts(Activity activity) {
    }

    public void initWhenGameStarted(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public boolean isThirdPartyIntentShowing() {
        return false;
    }
}
