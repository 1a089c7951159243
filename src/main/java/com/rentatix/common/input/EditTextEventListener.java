/*
 * Watches the input field and, after each change, posts the full current text as a JSON "text"
 * notification and refreshes the owning widget's character counter. The before and during
 * callbacks only log.
 */
package com.rentatix.common.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.rentatix.common.Native;
import com.rentatix.common.Net;

import org.json.JSONObject;

public class EditTextEventListener implements TextWatcher {
    private static final String TAG = EditTextEventListener.class.getSimpleName();

    /**
     * Widget whose counter is refreshed; may be null, in which case only the notification is sent.
     */
    private InputWidget inputWidget;

    public EditTextEventListener(InputWidget inputWidget) {
        this.inputWidget = inputWidget;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.i(TAG, "beforeTextChanged " + s);
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        Log.i(TAG, "onTextChanged " + s);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            try {
                Log.i(TAG, "afterTextChanged " + s);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("text", s.toString());
                Native.postNotification(InputHelper.UI_INPUT_TEXT_UPDATED, jsonObject);
                if (inputWidget != null && inputWidget.getTextView() != null) {
                    // Counter is the text length over the widget's stored limit, e.g. 12
                    // characters with a limit of 500 shows "12/500".
                    inputWidget.getTextView().setText(s.toString().length() + "/" + inputWidget.getMaxLength());
                }
            } catch (Exception ex) {
                Net.logError(ex);
            }
        }
    }
}
