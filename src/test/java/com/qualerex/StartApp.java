package com.qualerex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: the app from its launcher intent on the Robolectric host, with storage
 * mounted and the receiver plugged in (HostApplication). It saves a picture of the screen to the
 * file that -Dscreenshot names (target/screen.png by default). Run alone, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws IOException {
        Activity activity = Host.launch();
        String path = System.getProperty("screenshot", "target/screen.png");
        save(activity.getWindow().getDecorView().getRootView(), path);
        System.out.println("Started " + activity.getClass().getName() + ", its screen is in " + path);
    }

    static void save(View root, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
