/*
 * Stand-in for the Facebook SDK's AppEventsLogger. No analytics service is here: each purchase is
 * written to the log, tag "AppEventsLogger", as "logPurchase <amount> <currency>".
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i("AppEventsLogger", "logPurchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
