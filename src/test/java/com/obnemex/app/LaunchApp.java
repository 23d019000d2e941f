package com.obnemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/**
 * The start command, `mvn test -Dtest=LaunchApp` (not matched by Surefire's default includes): the
 * host's part only. It starts the stand-in backend and points the app at it, starts MainActivity
 * through Robolectric on a phone-sized screen, lets it run for three seconds, prints the texts on
 * screen and writes the screen to launch.png in the build folder (target/ by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        BackendServer server = BackendServer.start().pointAppHere();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The main looper runs in steps with real time between them, so the coroutines on the IO
            // threads finish and post their results back.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            View screen = activity.getWindow().getDecorView();
            System.out.println("== MainActivity");
            printTexts(screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== sheet over the screen");
                printTexts(dialog.getWindow().getDecorView());
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The build folder is where the build put the resources Robolectric reads.
            Properties config = new Properties();
            try (InputStream in = ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")) {
                config.load(in);
            }
            File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "launch.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png);
        } finally {
            server.close();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof DotMatrixTextView) {
            System.out.println(((DotMatrixTextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
