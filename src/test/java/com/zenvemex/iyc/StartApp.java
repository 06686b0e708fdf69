/*
 * Serves as both a program and a JUnit test: main runs the start test through JUnitCore, prints
 * each failure's stack trace and exits with 0 only if the test passed. The test takes MainActivity
 * through its lifecycle, then idles the main looper until the app has a current jurisdiction or 20
 * s have passed, and then for about one second more. After that it lays out the window at a fixed
 * 480×800, prints the visible texts and draws the PNG.
 */
package com.zenvemex.iyc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvemex.iyc.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs MainActivity under Robolectric against the server in the
 * settings (the Open010 stand-in on this machine), prints the texts on its screen and writes a
 * screenshot to target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The path is relative to the working directory; the target folder must exist, or
     * FileOutputStream throws.
     */
    public static final String SCREENSHOT = "target/main-activity.png";

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status lets a calling script tell success (0) from failure (1).
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup() runs create, start, postCreate, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        long deadline = System.currentTimeMillis() + 20000;
        // Network answers come back through AsyncTask, so the main looper has to be idled
        // repeatedly for onPostExecute to run. The loop ends once a jurisdiction is current or
        // after 20 s, and it does not fail on timeout.
        while (ApplicationController.getCurrentJurisdiction() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // About one more second (20 × 50 ms) of idling lets the loads that follow the jurisdiction
        // settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The decor view is measured and laid out by hand at exactly 480×800, so the drawing fills
        // the bitmap of the same size below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(SCREENSHOT);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + SCREENSHOT);
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree. Buttons are TextViews too, so their labels are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
