package com.rentatix.gok;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app the way Android does, with Robolectric as the host: GameActivity through create,
 * start and resume, the main looper run, then pause, stop and destroy. Android's log goes to the
 * console. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
        GameActivity activity = controller.create().start().resume().visible().get();
        System.out.println("Launch: GameActivity created and resumed: " + (GameActivity.getInstance() == activity));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        System.out.println("Launch: GameActivity destroyed: " + activity.isDestroyed());
    }
}
