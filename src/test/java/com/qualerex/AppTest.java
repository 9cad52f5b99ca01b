/*
 * Starts the launcher activity under Robolectric, then checks the picture and video folders the
 * application creates. It also checks that Play and Help start MainActivity and HelpActivity, and
 * that the help screen shows the help_text string.
 */
package com.qualerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.qualerex.activity.FlashActivity;
import com.qualerex.activity.HelpActivity;
import com.qualerex.activity.MainActivity;
import com.qualerex.base.MyApplication;
import com.sunflower.eachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Launch and the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launchMakesMediaFoldersAndShowsEntryScreen() {
        // Host.launch builds whatever the manifest's launcher intent names, so this also checks
        // the manifest entry.
        Activity flash = Host.launch();
        assertTrue(flash instanceof FlashActivity);
        assertTrue(new File(MyApplication.pictureDir).isDirectory());
        assertTrue(new File(MyApplication.videoDir).isDirectory());
        assertTrue(MyApplication.pictureDir.endsWith("NS1083/picture"));

        // getNextStartedActivity removes the intent it returns, so the Help click below is read on
        // its own.
        flash.findViewById(R.id.BtnPlay).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(flash).getNextStartedActivity().getComponent().getClassName());

        flash.findViewById(R.id.BtnHelp).performClick();
        Intent help = shadowOf(flash).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Builds the help screen from the recorded intent to check its content.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        TextView text = helpActivity.findViewById(R.id.tv_help);
        assertEquals(helpActivity.getString(R.string.help_text), text.getText().toString());
    }
}
