/*
 * Renders the launcher screen to an image with no device: it saves a connection profile pointing
 * at the -DserverUrl system property, builds SplashActivity, lets the main looper run for about
 * two seconds, then draws the window into a bitmap and writes it as a PNG. It asserts nothing; the
 * file and the printed path are its output.
 */
package com.solrinix.gendelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher's part on Robolectric's phone: points the connection profile at the server URL given
 * as -DserverUrl, starts SplashActivity, lets it run and saves the screen to target/screens/splash.png.
 * Run: mvn -q test -Dtest=StartApp -DserverUrl=http://127.0.0.1:8085/
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("SERVER_URL", System.getProperty("serverUrl", "http://127.0.0.1:8085/"))
                .putString("DB_NAME", "GENDB").putString("CLIENT_CODE", "GEN")
                .putString("COMPANY", "01").putString("BRANCH", "001").commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 200 rounds of idling with a 10 ms sleep give background work about two seconds to post
        // its results to the main thread.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        View screen = splash.getWindow().getDecorView();
        // NATIVE graphics mode makes drawing produce real pixels; the bitmap takes the decor
        // view's laid-out size.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File out = new File("target/screens/splash.png");
        // Creates target/screens when missing, so the write below does not fail on a clean build.
        out.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen saved: " + out.getAbsolutePath());
    }
}
