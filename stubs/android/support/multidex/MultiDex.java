/*
 * Stand-in for the support library's MultiDex (android.support.multidex.MultiDex), which the
 * registries here do not serve. On Android 5 and later the platform loads secondary dex files
 * itself, so install has nothing to do.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
