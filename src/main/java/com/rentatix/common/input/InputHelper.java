/*
 * Static hub between the game activity and the on-screen text input. init stores the activity and
 * root view and registers two layout listeners: one repositions the input widget when the window
 * or visible frame height changes, the other turns changes in the area hidden below the visible
 * frame into keyboard show and hide notifications. Most public calls post their work to the UI
 * thread and do nothing before init, since the activity is null until then. The single InputWidget
 * is created lazily by initEditText and detached and dropped by closeEditText. The height fields
 * are shared with InputWidget, which must record nonzero widget and panel heights before any
 * positioning happens.
 */
package com.rentatix.common.input;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.rentatix.common.Native;
import com.rentatix.common.Net;
import com.rentatix.common.sdk.AOMSDK;
import com.rentatix.gok.GameActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InputHelper {
    private static final String TAG = InputHelper.class.getSimpleName();

    /**
     * Notification names: text-updated is posted by EditTextEventListener, focus and done by
     * InputWidget, and keyboard show and hide here and by InputWidget's button.
     */
    public static final String UI_INPUT_GOT_FOCUS = "ui_input_got_focus";
    public static final String UI_INPUT_LOST_FOCUS = "ui_input_lost_focus";
    public static final String UI_INPUT_TEXT_UPDATED = "ui_input_text_updated";
    public static final String UI_INPUT_TEXT_DONE = "ui_input_text_done";
    public static final String UI_KEYBOARD_DID_SHOW = "ui_keyboard_did_show";
    public static final String UI_KEYBOARD_DID_HIDE = "ui_keyboard_did_hide";

    /**
     * Set only by init; each method that posts to the UI thread checks it first and silently does
     * nothing while it is null.
     */
    private static GameActivity mActivity = null;
    private static View rootView = null;

    /**
     * The only widget instance: null until initEditText and again after closeEditText, so each use
     * checks it.
     */
    private static InputWidget inputWidget = null;

    /**
     * Last window height and visible frame bottom seen by the root listener, compared so a
     * reposition runs only when either one changes.
     */
    public static int viewHeight = 0;
    public static int rectHeight = 0;

    /**
     * Written by InputWidget's layout listeners. Both must be above zero before adjustPosition or
     * doAdjustKeyboard act, so nothing is placed until the widget and its panel have been laid
     * out.
     */
    public static int widgetHeight = 0;
    public static int panelHeight = 0;

    private static String clipboardText = "";

    /**
     * Must run before any other method here. Any exception, such as a null view making the first
     * listener registration fail, is logged and leaves later listeners unregistered.
     */
    public static void init(final GameActivity activity, final View view) {
        try {
            mActivity = activity;
            rootView = view;

            final View globalRoot = getRootView();
            globalRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // While no widget exists the heights are not recorded, so they
                                // keep their last values until a widget is present again.
                                if (inputWidget != null) {
                                    Rect rect = new Rect();
                                    // The window's visible frame; its bottom moves up when the
                                    // soft keyboard covers part of the window.
                                    globalRoot.getRootView().getWindowVisibleDisplayFrame(rect);
                                    int newViewHeight = globalRoot.getRootView().getHeight();
                                    int newRectHeight = rect.bottom;

                                    // E.g. a 2000px window whose frame bottom drops from 2000 to
                                    // 1200 when a keyboard opens changes rectHeight and triggers
                                    // one reposition; repeated layouts at the same sizes do
                                    // nothing.
                                    if (viewHeight != newViewHeight || rectHeight != newRectHeight) {
                                        viewHeight = newViewHeight;
                                        rectHeight = newRectHeight;

                                        inputWidget.adjustPosition();
                                    }
                                }
                            } catch (Exception ex) {
                                Net.logError(ex);
                            }
                        }
                    }
            );

            // Second listener on the first child of the content view; it runs whether or not a
            // widget exists, so keyboard notifications are posted even with no input open.
            final View contentChild = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            contentChild.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            contentChild.getWindowVisibleDisplayFrame(r);
                            // Pixels of the window below the visible frame, e.g. a 2000px window
                            // with frame bottom 1200 gives 800.
                            int rootInvisibleHeight = contentChild.getRootView().getHeight() - r.bottom;

                            // A value from 1 to 100 is stored, e.g. what system bars hide. Hide is
                            // sent when the hidden area falls from a keyboard's height to 100px or
                            // less, or returns to exactly 0.
                            if (rootInvisibleHeight != GameActivity.rootInvisibleHeight) {
                                // Previous value is kept so a drop from a keyboard height to a
                                // small value can be recognised as a hide.
                                int previousHeight = GameActivity.rootInvisibleHeight;
                                GameActivity.rootInvisibleHeight = rootInvisibleHeight;
                                // A hidden area taller than 100px is taken as the soft keyboard
                                if (GameActivity.rootInvisibleHeight > 100) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        // Payload holds the full window size, the visible frame's
                                        // right edge and the hidden height. It is posted as a JSON
                                        // string, whereas the other notifications in this package
                                        // pass a JSONObject.
                                        jsonObject.put("screen_width", contentChild.getRootView().getWidth());
                                        jsonObject.put("screen_height", contentChild.getRootView().getHeight());
                                        jsonObject.put("width", r.right);
                                        jsonObject.put("height", GameActivity.rootInvisibleHeight);

                                        // Posted again on every change that stays above 100, e.g.
                                        // a keyboard growing from 800 to 900 posts a second show.
                                        Native.postNotification(InputHelper.UI_KEYBOARD_DID_SHOW, jsonObject.toString());
                                    } catch (JSONException e) {
                                        Net.logError(e);
                                    } catch (Exception ex) {
                                        Net.logError(ex);
                                    }
                                } else if (GameActivity.rootInvisibleHeight == 0 || previousHeight > 100) {
                                    try {
                                        Native.postNotification(InputHelper.UI_KEYBOARD_DID_HIDE);
                                    } catch (Exception ex) {
                                        Net.logError(ex);
                                    }
                                }
                            }
                        }
                    }
            );
        } catch (Exception ex) {
            Net.logError(ex);
        }
    }

    public static GameActivity getActivity() {
        return mActivity;
    }

    public static View getRootView() {
        return rootView;
    }

    /**
     * Unlike openEditText, this never creates a widget; it only re-enables, shows and repositions
     * an existing one, leaving its text and limit as they were.
     */
    public static void showEditText() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AOMSDK.sendInputLogEvent("show_edit_text");

                        if (inputWidget != null) {
                            inputWidget.setEnabled(true);
                            inputWidget.setVisibility(View.VISIBLE);

                            inputWidget.adjustPosition();
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }

    /**
     * Hides and disables but keeps the widget attached with its text, so showEditText can bring it
     * back; the keyboard is not closed here.
     */
    public static void hideEditText() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AOMSDK.sendInputLogEvent("hide_edit_text");

                        if (inputWidget != null) {
                            inputWidget.setEnabled(false);
                            inputWidget.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }

    /**
     * Creates the widget on first use, then shows and positions it; an existing widget keeps its
     * text and limit.
     */
    public static void openEditText() {
        Log.i(TAG, "openEditText");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AOMSDK.sendInputLogEvent("open_edit_text");
                        initEditText();

                        if (inputWidget != null) {
                            inputWidget.setEnabled(true);
                            inputWidget.setVisibility(View.VISIBLE);

                            inputWidget.adjustPosition();
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }

    /**
     * Like openEditText, but also sets the limit before the text so the new LengthFilter cuts the
     * text on setText. The counter then uses the stored length, e.g. a 600-character text with
     * maxLength 500 shows "500/500".
     */
    public static void openEditText(final String text, final int maxLength) {
        Log.i(TAG, "openEditText text " + text + " maxLength " + maxLength);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AOMSDK.sendInputLogEvent("open_edit_text");
                        initEditText();

                        if (inputWidget != null) {
                            inputWidget.setEnabled(true);
                            inputWidget.setVisibility(View.VISIBLE);

                            inputWidget.adjustPosition();

                            inputWidget.setMaxLength(maxLength);
                            inputWidget.getEditText().setText(text);
                            inputWidget.getTextView().setText(inputWidget.getEditText().getText().length() + "/" + inputWidget.getMaxLength());
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread, so runOnUiThread inside closeKeyboard executes immediately. The
     * keyboard is therefore hidden while the EditText still has its window token, before the
     * widget is removed.
     */
    public static void closeEditText() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AOMSDK.sendInputLogEvent("close_edit_text");
                        closeKeyboard();

                        if (inputWidget != null) {
                            // The cast needs the parent that addContentView gave the widget to be
                            // a FrameLayout; if it were not, the exception is logged and the
                            // widget stays attached and referenced.
                            FrameLayout parentLayout = (FrameLayout)inputWidget.getParent();
                            parentLayout.removeView(inputWidget);
                            // Dropped so the next openEditText builds a fresh widget with the
                            // default limit of 500.
                            inputWidget = null;
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }

    /**
     * Not posted to the UI thread; InputWidget's timer reaches it through runOnUiThread. The
     * widget acts on it only while its adjusting flag is set.
     */
    public static void adjustKeyboard() {
        AOMSDK.sendInputLogEvent("adjust_keyboard");
        if (inputWidget != null) {
            inputWidget.doAdjustKeyboard();
        }
    }

    /**
     * Runs on the caller's thread; both callers here call it from the UI thread after checking the
     * activity. It builds the widget once, and later calls only send the log event.
     */
    public static void initEditText() {
        AOMSDK.sendInputLogEvent("init_edit_text");
        if (inputWidget == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The widget is built with the application context and added to the activity as a
            // full-width, wrap-height overlay.
            inputWidget = new InputWidget(mActivity.getApplicationContext());
            mActivity.addContentView(inputWidget, layoutParams);

            try {
                JSONObject jsonObject = new JSONObject();

                // Id of the system's default input method; the enabled methods are searched for it
                // so its package, service and version can be logged with device model and OS.
                String current = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
                jsonObject.put("current", current);

                InputMethodManager imm = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                List<InputMethodInfo> inputMethodList = imm.getEnabledInputMethodList();

                for (int i = 0; i < inputMethodList.size(); i++) {
                    InputMethodInfo inputMethodInfo = inputMethodList.get(i);
                    String inputMethodId = inputMethodInfo.getId();

                    // Only the matching method is described. If none matches, for example when the
                    // setting is null, the event carries only "current" and the device fields.
                    if (inputMethodId.equals(current)) {
                        jsonObject.put("package", inputMethodInfo.getPackageName());
                        jsonObject.put("service", inputMethodInfo.getServiceName());

                        PackageManager pm = mActivity.getPackageManager();
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = pm.getPackageInfo(inputMethodInfo.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException ex) {
                            Net.logError(ex);
                        }
                        // 0 and "" stand for a package whose info could not be found.
                        jsonObject.put("version_code", packageInfo == null ? 0 : packageInfo.versionCode);
                        jsonObject.put("version_name", packageInfo == null ? "" : packageInfo.versionName);

                        break;
                    }
                }

                jsonObject.put("model", Build.MODEL);
                jsonObject.put("os_version", Build.VERSION.RELEASE);
                jsonObject.put("os_build", String.valueOf(Build.VERSION.SDK_INT));

                AOMSDK.sendLogEvent("input_method", jsonObject);
            } catch (Exception ex) {
                Net.logError(ex);
            }
        }
    }

    /**
     * Asks for the keyboard with SHOW_FORCED on the widget's EditText; with no widget, nothing
     * happens apart from the log event.
     */
    public static void openKeyboard() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AOMSDK.sendInputLogEvent("open_keyboard");

                        if (getActivity() != null && inputWidget != null && inputWidget.getEditText() != null) {
                            InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(inputWidget.getEditText(), InputMethodManager.SHOW_FORCED);
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }

    public static void closeKeyboard() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AOMSDK.sendInputLogEvent("close_keyboard");

                        if (getActivity() != null && inputWidget != null && inputWidget.getEditText() != null) {
                            InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // No flags, so a keyboard that openKeyboard showed with SHOW_FORCED is
                            // hidden too (HIDE_NOT_ALWAYS would leave it up).
                            imm.hideSoftInputFromWindow(inputWidget.getEditText().getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }

    /**
     * Text is trimmed before copying, e.g. "  abc \n" becomes "abc", and the clip is labelled with
     * the package name. A null text throws inside the runnable, and the exception is logged.
     */
    public static void copyToClipboard(final String text) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getActivity() != null) {
                            Context context = getActivity().getApplicationContext();
                            if (context != null) {
                                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(context.getPackageName(), text.trim());
                                clipboard.setPrimaryClip(clip);
                            }
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }

    /**
     * Only updates an existing widget; the value is not kept when none exists, and the counter is
     * not refreshed here.
     */
    public static void setMaxLength(final int maxLength) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getActivity() != null && inputWidget != null) {
                            inputWidget.setMaxLength(maxLength);
                        }
                    } catch (Exception ex) {
                        Net.logError(ex);
                    }
                }
            });
        }
    }
}
