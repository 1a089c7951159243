/*
 * Checks InputHelper's on-screen text entry: one InputWidget over the content view, its counter
 * and length limit, focus, the Done button, hiding, placement, the soft keyboard, keyboard
 * detection from layout passes, and clipboard copying. InputHelper's calls take effect
 * asynchronously, so each is followed by ShadowNative.settle or await before the views or the
 * notifications recorded by ShadowNative are checked.
 */
package com.rentatix.common.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.rentatix.common.ShadowNative;
import com.rentatix.common.ShadowNet;
import com.rentatix.gok.GameActivity;
import com.rentatix.gok.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNative.class, ShadowNet.class})
public class InputHelperTest {

    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Clearing after setup drops notifications posted while the activity started, so each test
        // counts only its own.
        ShadowNative.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Closing and settling removes any open widget before the next test.
        InputHelper.closeEditText();
        ShadowNative.settle();
    }

    /** The widgets attached to the content view. */
    private InputWidget widget(int expected) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With several widgets, the last one found is returned; with none, null is returned after
        // the count check.
        InputWidget found = null;
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InputWidget) {
                found = (InputWidget) content.getChildAt(i);
                count++;
            }
        }
        assertEquals(expected, count);
        return found;
    }

    private InputWidget open(String text, int maxLength) throws Exception {
        InputHelper.openEditText(text, maxLength);
        // Settling lets the widget attach before it is counted.
        ShadowNative.settle();
        return widget(1);
    }

    @Test
    public void openShowsOneWidgetWithTheTextAndCounter() throws Exception {
        InputWidget widget = open("hello", 10);

        assertEquals(View.VISIBLE, widget.getVisibility());
        assertTrue(widget.isEnabled());
        assertEquals("hello", widget.getEditText().getText().toString());
        // The counter reads length/limit, here 5 characters against 10.
        assertEquals("5/10", widget.getTextView().getText().toString());
        assertEquals("hello", new JSONObject(ShadowNative.args(InputHelper.UI_INPUT_TEXT_UPDATED).get(0)).getString("text"));
        // Opening logs an input game_log with a_name open_edit_text, plus one input_method log.
        assertEquals("open_edit_text", ShadowNative.gameLogs("input").get(0).getString("a_name"));
        assertEquals(1, ShadowNative.gameLogs("input_method").size());
    }

    @Test
    public void closeRemovesTheWidgetAndTheNextOpenMakesAFreshOne() throws Exception {
        InputWidget first = open("hello", 10);
        // Opening again with no arguments while a widget is shown reuses the same widget.
        InputHelper.openEditText();
        ShadowNative.settle();
        assertSame(first, widget(1));

        InputHelper.closeEditText();
        ShadowNative.settle();
        widget(0);

        InputHelper.openEditText();
        ShadowNative.settle();
        InputWidget fresh = widget(1);
        assertNotSame(first, fresh);
        // A widget made by the no-argument open starts empty with a 500-character limit.
        assertEquals("", fresh.getEditText().getText().toString());
        assertEquals(500, fresh.getMaxLength());
        // input_method is logged once per widget created and not on reuse: two widgets give two
        // logs.
        assertEquals(2, ShadowNative.gameLogs("input_method").size());
    }

    @Test
    public void typingUpdatesNativeAndTheCounterWithinTheLimit() throws Exception {
        InputWidget widget = open("", 10);
        EditText editText = widget.getEditText();
        TextView counter = widget.getTextView();

        // Appending to the Editable posts the new text to native and updates the counter.
        editText.getText().append("ab");
        assertEquals("ab", new JSONObject(ShadowNative.await(InputHelper.UI_INPUT_TEXT_UPDATED)).getString("text"));
        assertEquals("2/10", counter.getText().toString());

        InputHelper.setMaxLength(3);
        ShadowNative.settle();
        // With the limit lowered to 3, appending four characters to ab keeps only abc: the 2 + 4 =
        // 6 characters are cut to 3.
        editText.getText().append("cdef");
        assertEquals("abc", editText.getText().toString());
        assertEquals("3/3", counter.getText().toString());
    }

    @Test
    public void focusAndTheDoneButtonReachNative() throws Exception {
        InputWidget widget = open("hi", 10);
        // Gaining focus posts exactly one got-focus notification.
        assertTrue(widget.getEditText().requestFocus());
        assertEquals(1, ShadowNative.args(InputHelper.UI_INPUT_GOT_FOCUS).size());
        ShadowNative.clear();

        // Done posts the current text, loses focus and clears the field, and keyboard-did-hide is
        // the last post.
        widget.getButton().performClick();
        ShadowNative.settle();

        assertEquals("hi", new JSONObject(ShadowNative.args(InputHelper.UI_INPUT_TEXT_DONE).get(0)).getString("text"));
        assertTrue(ShadowNative.names().contains(InputHelper.UI_INPUT_LOST_FOCUS));
        assertEquals("", widget.getEditText().getText().toString());
        assertEquals(InputHelper.UI_KEYBOARD_DID_HIDE, ShadowNative.names().get(ShadowNative.names().size() - 1));
    }

    @Test
    public void hideKeepsTheWidgetAndItsTextAndShowBringsItBack() throws Exception {
        InputWidget widget = open("keep", 10);

        // Hiding keeps the same widget and its text but makes it invisible and disabled; showing
        // restores both.
        InputHelper.hideEditText();
        ShadowNative.settle();
        assertSame(widget, widget(1));
        assertEquals(View.INVISIBLE, widget.getVisibility());
        assertFalse(widget.isEnabled());
        assertEquals("keep", widget.getEditText().getText().toString());

        InputHelper.showEditText();
        ShadowNative.settle();
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertTrue(widget.isEnabled());
    }

    @Test
    public void thePanelIsPlacedAtTheVisibleFramesBottom() throws Exception {
        InputWidget widget = open("", 10);
        View panel = widget.findViewById(R.id.inputPanel);
        ShadowNative.settle();

        Rect frame = new Rect();
        InputHelper.getRootView().getRootView().getWindowVisibleDisplayFrame(frame);
        assertTrue(panel.getHeight() > 0);
        // The panel sits its own height plus one pixel above the frame's bottom: a bottom of 800
        // and a height of 100 give y 699.
        assertEquals(frame.bottom - panel.getHeight() - 1, ((AbsoluteLayout.LayoutParams) panel.getLayoutParams()).y);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void openAndCloseKeyboardShowAndHideTheSoftInput() throws Exception {
        open("", 10);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        InputHelper.openKeyboard();
        ShadowNative.settle();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        InputHelper.closeKeyboard();
        ShadowNative.settle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void aKeyboardHidingPartOfTheWindowIsReportedShownThenHidden() throws Exception {
        View content = activity.getRootFrameLayout();
        View root = content.getRootView();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The heights below are relative to the root view's height before any keyboard appears.
        int height = root.getHeight();

        // The keyboard takes the bottom 300 px of the visible frame, before the window relays out.
        display.setHeight(height - 300);
        // A global layout pass is what triggers the keyboard check.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        JSONObject shown = new JSONObject(ShadowNative.args(InputHelper.UI_KEYBOARD_DID_SHOW).get(0));
        assertEquals(root.getWidth(), shown.getInt("screen_width"));
        assertEquals(height, shown.getInt("screen_height"));
        // The reported keyboard height is the hidden 300 px, with the root's width and full height
        // given as the screen size.
        assertEquals(300, shown.getInt("height"));

        // Bars that leave 50 px hidden: the keyboard is gone all the same.
        display.setHeight(height - 50);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // With only 50 px hidden, a did-hide follows the earlier did-show.
        assertEquals(Arrays.asList(InputHelper.UI_KEYBOARD_DID_SHOW, InputHelper.UI_KEYBOARD_DID_HIDE), ShadowNative.names());
        ShadowNative.clear();
        display.setHeight(height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // At full height, did-hide is posted again, even though the keyboard was already reported
        // hidden.
        assertEquals(Arrays.asList(InputHelper.UI_KEYBOARD_DID_HIDE), ShadowNative.names());
    }

    @Test
    public void copyToClipboardTrimsTheText() throws Exception {
        // Leading and trailing spaces are trimmed: "  hi there " becomes "hi there", and the inner
        // space is kept.
        InputHelper.copyToClipboard("  hi there ");
        ShadowNative.settle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(clipboard.getPrimaryClip());
        assertEquals("hi there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
