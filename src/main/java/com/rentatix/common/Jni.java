package com.rentatix.common;

import android.app.Activity;

/**
 * The bridge that native code reaches Java through. init keeps the running activity for it.
 */
public class Jni {

    private static Activity mActivity = null;

    public static void init(Activity activity) {
        mActivity = activity;
    }
}
