/*
 * A full-width overlay, inflated from the input layout, holding an edit field, a send button, a
 * character counter and an absolutely positioned panel. Its layout listeners record its own and
 * the panel's heights in InputHelper's shared fields and call adjustPosition. When the panel is
 * not just above the visible frame, adjustPosition hides it at y 0 and sets adjusting. A 1 ms
 * timer then calls InputHelper.adjustKeyboard on the UI thread, which reaches doAdjustKeyboard to
 * place the panel and clear the flag. Focus changes and button taps become notifications.
 */
package com.rentatix.common.input;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentatix.common.Native;
import com.rentatix.common.Net;
import com.rentatix.gok.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InputWidget extends FrameLayout {

    private EditText editText;
    private Button button;
    private TextView textView;
    private AbsoluteLayout inputPanel;

    /**
     * True between adjustPosition's reset and doAdjustKeyboard's placement; it blocks further
     * resets meanwhile and is the only state in which doAdjustKeyboard acts.
     */
    private boolean adjusting = false;

    /**
     * Shown in the counter; the edit field gets a matching LengthFilter only when setMaxLength is
     * called.
     */
    private int maxLength = 500;

    public InputWidget(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.input, this, true);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // getHeight is 0 before the first layout, and a zero height keeps positioning
                    // switched off.
                    if (InputHelper.widgetHeight != getHeight()) {
                        InputHelper.widgetHeight = getHeight();

                        adjustPosition();
                    }
                } catch (Exception ex) {
                    Net.logError(ex);
                }
            }
        });

        editText = findViewById(R.id.inputEditText);
        editText.addTextChangedListener(new EditTextEventListener(this));
        editText.setOnFocusChangeListener(
                new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            Log.i("EditText", "got focus");
                            Native.postNotification(InputHelper.UI_INPUT_GOT_FOCUS);
                        } else {
                            Log.i("EditText", "lost focus");
                            Native.postNotification(InputHelper.UI_INPUT_LOST_FOCUS);
                        }
                    }
                });

        button = findViewById(R.id.inputButton);
        // A tap posts the text as done, drops focus and posts lost-focus, then clears the field
        // and closes the keyboard. Each step has its own try, so a failure in one does not skip
        // the later ones. Clearing the text also makes EditTextEventListener post an empty text
        // update.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText != null) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("text", editText.getText().toString());
                        Native.postNotification(InputHelper.UI_INPUT_TEXT_DONE, jsonObject);
                    } catch (JSONException e) {
                        Net.logError(e);
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }

                    try {
                        editText.clearFocus();
                        editText.getRootView().clearFocus();

                        Native.postNotification(InputHelper.UI_INPUT_LOST_FOCUS);
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }

                    try {
                        editText.setText("");

                        InputHelper.closeKeyboard();
                        // Posted at once instead of waiting for InputHelper's listener, which
                        // reports hide only after the hidden height has dropped to 100px or less.
                        Native.postNotification(InputHelper.UI_KEYBOARD_DID_HIDE);
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            }
        });

        textView = findViewById(R.id.inputTextNum);

        // Before the widget is attached, getRootView() returns the widget itself, so the panel is
        // found within the inflated layout.
        inputPanel = getRootView().findViewById(R.id.inputPanel);
        inputPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (InputHelper.panelHeight != inputPanel.getHeight()) {
                        InputHelper.panelHeight = inputPanel.getHeight();

                        // A new panel height can change the widget's own wrap height, so a layout
                        // pass is requested before repositioning.
                        requestLayout();
                        adjustPosition();
                    }
                } catch (Exception ex) {
                    Net.logError(ex);
                }
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public Button getButton() {
        return button;
    }

    public TextView getTextView() {
        return textView;
    }

    public void adjustPosition() {
        if (!adjusting && inputPanel != null && InputHelper.widgetHeight > 0 && InputHelper.panelHeight > 0) {
            View rootView = InputHelper.getRootView().getRootView();
            if (rootView != null) {
                int viewHeight = rootView.getHeight();

                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int rectHeight = rect.bottom;

                Log.i("adjustPosition", "viewHeight " + viewHeight + " rectHeight " + rectHeight + " widgetHeight " + InputHelper.widgetHeight + " panelHeight " + InputHelper.panelHeight);

                AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)inputPanel.getLayoutParams();
                // Target y is frame bottom minus panel height minus 1, e.g. bottom 1200 and panel
                // 150 gives 1049, putting the panel's bottom one pixel above the visible frame's
                // bottom.
                if (layoutParams != null && layoutParams.y != rectHeight - InputHelper.panelHeight - 1) {
                    // Reset and hide the panel; doAdjustKeyboard places it above the visible frame shortly after
                    layoutParams.y = 0;

                    inputPanel.setLayoutParams(layoutParams);
                    inputPanel.setVisibility(View.INVISIBLE);

                    getRootView().requestLayout();

                    adjusting = true;

                    // The timer defers placement to a later UI-thread turn instead of doing it
                    // inside this layout callback.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // One task per timer: cancelling ends the timer's thread after this run.
                            timer.cancel();
                            if (InputHelper.getActivity() != null) {
                                InputHelper.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            InputHelper.adjustKeyboard();
                                        } catch (Exception ex) {
                                            Net.logError(ex);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    timer.schedule(task, 1);
                }
            }
        }
    }

    public void doAdjustKeyboard() {
        // Acts only after a reset, and reads the frame again because the keyboard may have moved
        // since then.
        if (adjusting && inputPanel != null && InputHelper.widgetHeight > 0 && InputHelper.panelHeight > 0) {
            View rootView = InputHelper.getRootView().getRootView();
            if (rootView != null) {
                int viewHeight = rootView.getHeight();

                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int rectHeight = rect.bottom;

                Log.i("doAdjustKeyboard", "viewHeight " + viewHeight + " rectHeight " + rectHeight + " panelHeight " + InputHelper.panelHeight);

                AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)inputPanel.getLayoutParams();
                if (layoutParams.y != rectHeight - InputHelper.panelHeight - 1) {
                    layoutParams.y = rectHeight - InputHelper.panelHeight - 1;

                    inputPanel.setLayoutParams(layoutParams);
                    inputPanel.setVisibility(View.VISIBLE);

                    // Focus is requested only when at least 100px are hidden, i.e. a keyboard
                    // appears to be up. E.g. 2000 against 1200 requests it; 2000 against 1950 does
                    // not.
                    if (Math.abs(viewHeight - rectHeight) >= 100) {
                        editText.requestFocus();
                    }

                    adjusting = false;
                }
            }
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Replaces any existing filters with a single LengthFilter. It limits later edits and setText,
     * but the counter is not refreshed here.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filters);
    }
}
