/*
 * Runs the app under Robolectric as a launcher tap would and gives other tests the means to reach
 * and drive screens. launch takes the package's launch intent, and open builds that activity, runs
 * its lifecycle and drains the main looper. followFrom then takes the next intent started through
 * the application and opens it in turn, so a chain of forwarding screens ends on the one the user
 * would see. waitFor and drawUntil move the main looper's clock and real time forward together
 * until a condition holds.
 */
package com.lanvaza.apparent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start, with Robolectric as its host: does what Android does when the app icon is
 * tapped (Robolectric creates ApParent from the manifest; this launches the manifest's launcher
 * activity and follows the screens that it hands on to) and prints the screen that results.
 * Run it with: mvn test -Dtest=Start (after services/start). The tests drive screens through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void tapAppIcon() {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
    }

    /** Launches the activity that the launcher would. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Takes the intent's activity through its lifecycle as Android does (one that finishes in
     * onCreate is not started), then follows it on to the activity that it started, if any.
     */
    public static Activity open(Intent intent) {
        try {
            // The class name comes from the intent's component, so the intent must be explicit; an
            // implicit one has no component and fails here with a NullPointerException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).create();
            if (!screen.get().isFinishing()) {
                screen.start().postCreate(null).resume().visible();
            }
            // Draining the looper first runs callbacks posted during the lifecycle, so an activity
            // that starts another from such a callback is still followed.
            idle();
            // The lookup recurses through open, one started intent per hop, until a screen starts
            // nothing further.
            return followFrom(screen.get());
        } catch (ClassNotFoundException e) {
            // The checked exception is wrapped so that callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    /** The screen the user sees after the given one: the one that it started, if it started one. */
    public static Activity followFrom(Activity screen) {
        // getNextStartedActivity removes and returns the oldest intent started through the
        // application, so each started screen is followed only once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? screen : open(next);
    }

    /**
     * Lets the main thread run what the background threads posted, and its clock go on, until the
     * condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is 30 seconds of real time, so a condition that never holds fails with "timed
        // out" instead of hanging the run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the main looper's clock forward 50 ms and runs what has come due,
            // then sleeps 50 ms of real time so that work on other threads can post its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Draws the screen's frames as Android would (view animations, scrolls and slides move on
     * only as they are drawn) until the condition holds.
     */
    public static void drawUntil(Activity screen, BooleanSupplier condition) {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the root's current size, so the screen must already be laid out:
        // createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            // The frame's time, as ViewRootImpl sets it before it draws.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs everything already due on the main looper without moving its clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // GONE and INVISIBLE views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, as the screen would show it.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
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
