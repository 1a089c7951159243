/*
 * Produces a per-install identifier and keeps it in a private SharedPreferences file so later
 * calls return the same string. getDeviceUUID reads the stored value first. Only when that value
 * is missing or empty does it derive one from ANDROID_ID, then the telephony device id, then a
 * random UUID, and write it back. setDeviceUUID overwrites the stored value directly.
 */
package com.rentatix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUUID {
	private final static String PREFS_FILE = "device_id.xml";
	private final static String PREFS_DEVICE_ID = "device_id";
    private Context context;

    public static DeviceUUID obtain(Context context) {
        return new DeviceUUID(context);
    }

    private DeviceUUID(Context context) {
        this.context = context;
    }

    /**
     * Returns the stored id unchanged when present; an empty stored string counts as missing and
     * triggers regeneration.
     */
    synchronized public String getDeviceUUID() {
    	
        final SharedPreferences prefs = this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        


        if (id == null || id.equals("")) {
            id = null;
            try {
                final String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // 9774d56d682e549c is a known shared ANDROID_ID value and is not unique
                if (androidId != null && !"".equals(androidId) && !"9774d56d682e549c".equals(androidId)) {
                    id = androidId;
                }

            } catch (Exception e) {
            }
            // fall back to the telephony device id
            if (id == null || "".equals(id) || "9774d56d682e549c".equals(id)) 
            {
                // Resetting to null keeps a rejected ANDROID_ID from reaching the store; any
                // exception from the telephony lookup is swallowed and leaves id null.
                id = null;
                try {
                    final TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (null != tm) {
                        String tmDevice = tm.getDeviceId();
                        if (tmDevice != null) {
                            id = tmDevice;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // A random UUID is the last resort, so after generation the result is never null or
            // empty, even if the telephony id was an empty string.
            if (id == null || "".equals(id)) {
                id = UUID.randomUUID().toString();
            }
            // commit writes synchronously, so the id is persisted before it is returned.
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }

        return id;
    }


    /**
     * Replaces whatever the next getDeviceUUID call returns; storing null or empty makes that call
     * derive a new id.
     */
    synchronized public void setDeviceUUID(String uuid) {
    	
        final SharedPreferences prefs = this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();

    }

}
