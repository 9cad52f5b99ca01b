package com.qualerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualerex.activity.MainActivity;
import com.sunflower.eachine.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** What the host does for a test: the start from the launcher intent, and waiting on threads. */
public final class Host {
    private Host() {
    }

    /** Starts the activity that the manifest's launcher intent names. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** From the start, presses Play and waits for MainActivity's first status text. */
    public static ActivityController<MainActivity> play() {
        Activity flash = launch();
        flash.findViewById(R.id.BtnPlay).performClick();
        Intent intent = shadowOf(flash).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TextView status = controller.get().findViewById(R.id.tv_save_file);
        waitFor("the status text", () -> status.getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Starts the activity that the last started intent of the given one names. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Checks that each view lies wholly inside the screen, with a size and a one-line label. */
    public static void assertInsideScreen(Activity activity, int... ids) {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        int[] place = new int[2];
        for (int id : ids) {
            View view = activity.findViewById(id);
            view.getLocationInWindow(place);
            String name = activity.getResources().getResourceEntryName(id);
            assertTrue(name + " lies inside the screen", view.getWidth() > 0 && view.getHeight() > 0
                    && place[0] >= 0 && place[1] >= 0 && place[0] + view.getWidth() <= screen.getWidth()
                    && place[1] + view.getHeight() <= screen.getHeight());
            if (view instanceof TextView) {
                assertEquals(name + "'s label is on one line", 1, ((TextView) view).getLineCount());
            }
        }
    }

    public static String status(Activity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) main.findViewById(R.id.tv_save_file)).getText().toString();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }
}
