/*
 * Runs the app on the desktop under Robolectric. main starts BackendServer on a free port and
 * routes the app's HTTP through it with JVM proxy properties, then runs Host through JUnitCore.
 * Host.launch finds the launcher activity in the manifest, runs it and pumps the main looper. It
 * then renders a 1280x720 PNG and prints the visible texts. The proxy must be set before the test
 * starts so that the app's connections use it. The exit code reports success.
 */
package com.evvito.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start: Robolectric is this app's host here. Starts the backend stand-in on this machine,
 * points the app's fixed server address at it through the JVM proxy properties, launches the
 * manifest's launcher activity, lets the main looper run, writes target/start.png and prints
 * the texts the screen shows.
 */
public class AppStart {
    public static void main(String[] args) {
        // Makes Robolectric use the regular Android jars instead of its pre-instrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Port 0 lets the system choose a free port, which is read back through server.port().
        BackendServer server = BackendServer.start(0);
        // These properties only route plain HTTP through the proxy; HTTPS would need the https.*
        // properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        // Exits with 0 on success and 1 on failure; System.exit also ends any threads the app left
        // running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw() produce real pixels for the PNG.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void launch() throws Exception {
            // If the manifest has no launcher activity this is null, and the test fails with a
            // NullPointerException.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.evvito");
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() runs the activity through create, start, resume and becoming visible.
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            // 100 rounds of 20 ms, about 2 s: idle() runs tasks posted to the main thread, and the
            // sleep gives background work time to post its results.
            for (int i = 0; i < 100; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            // Forces a 1280x720 landscape layout, whatever display Robolectric uses by default.
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1280, 720);
            Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + activity.getClass().getName() + " (picture in target/start.png)");
            printTexts(root);
        }

        /**
         * Prints depth-first in child order; a view that is not visible is skipped together with
         * its whole subtree.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Empty text falls back to the hint. A null hint becomes "null", which the next
                // check filters out, and so is a text that literally reads "null".
                String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
                if (!shown.equals("null")) {
                    System.out.println("  " + shown);
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
