/*
 * Starts GameActivity under Robolectric and checks two things. Creation must hand the same
 * activity and root view to the static holders used by input, the SDKs and Cocos2dx, and the back
 * key must be turned into a native post instead of closing the screen.
 */
package com.rentatix.gok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rentatix.common.ShadowNative;
import com.rentatix.common.ShadowNet;
import com.rentatix.common.input.InputHelper;
import com.rentatix.common.sdk.AOMSDK;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNative.class, ShadowNet.class})
public class GameActivityTest {

    @Before
    public void setUp() {
        // Each test builds its own activity, so only ShadowNative's records need clearing here.
        ShadowNative.clear();
    }

    @Test
    public void onCreateWiresActivityInputAndSdksAndTheLifecycleRunsThrough() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();

        assertSame(activity, GameActivity.getInstance());
        // The root frame layout must be the first child of the content view, and InputHelper must
        // hold that same view.
        View firstChild = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(activity.getRootFrameLayout(), firstChild);
        assertSame(activity, InputHelper.getActivity());
        assertSame(firstChild, InputHelper.getRootView());
        assertSame(activity, AOMSDK.getActivity());
        assertSame(activity, Cocos2dxActivity.getContext());

        // Pause, stop and destroy must run without throwing after setup, and the activity then
        // reports itself destroyed.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void backKeyDownPostsUiBackPressedAndDoesNotFinish() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        // true means the activity consumed the key. It posts ui_back_pressed once and stays open,
        // leaving back handling to the game.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(1, ShadowNative.args("ui_back_pressed").size());
        assertFalse(activity.isFinishing());
    }
}
