/*
 * Stand-in for the Chartboost ad SDK. No ad service is here and nothing in the project shows an
 * ad, so no ad of its own is ever open and back is never consumed.
 */
package com.chartboost.sdk;

public class Chartboost {

    public static boolean onBackPressed() {
        return false;
    }
}
