/*
 * Runs one full launch and prints each step. It plugs in a UsbDvdDrive holding a DVD, builds
 * ActivityPrepareUSB, settles the main looper past splash and scan, presses the notice's OK if
 * shown, then destroys the activity. show prints visible window texts, any showing dialog, new
 * toasts and every start since its last call. ActivityPrepareUSBTest reuses settle to advance
 * time.
 */
package com.priravel.dvdplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.usb.UsbDvdDrive;

/**
 * Starts the app under Robolectric, which plays Android's part: it plugs in a stand-in USB DVD
 * drive holding a DVD, creates ActivityPrepareUSB as Android does, lets the main looper run past
 * the splash, the scan and the play, and prints what the screen shows. The README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDvdDrive.Connection.class)
public class Start {

    /**
     * Static, so show prints only toasts shown since its previous call.
     */
    private static int sToasts;

    @Test
    public void start() throws Exception {
        new UsbDvdDrive("/dev/bus/usb/001/002", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM, "MOVIE")
                .plugIn(RuntimeEnvironment.getApplication());
        System.out.println("plugged in: a stand-in USB DVD drive holding the DVD \"MOVIE\"");
        ActivityController<ActivityPrepareUSB> controller =
                Robolectric.buildActivity(ActivityPrepareUSB.class).setup();
        ActivityPrepareUSB activity = controller.get();
        show("launch", activity);
        settle(4000);
        show("after the splash", activity);
        View ok = ShadowDialog.getLatestDialog().findViewById(com.priravel.hldsusb4tv.R.id.btn_OK);
        // Pressed only when the notice's OK button is on screen; otherwise the run goes on without
        // it.
        if (ok != null && ok.isShown()) {
            ok.performClick();
            settle(1000);
            show("the notice's OK pressed", activity);
        }
        controller.pause().stop().destroy();
    }

    /** Runs the main looper for the given time, letting the app's background work run. */
    static void settle(long millis) throws InterruptedException {
        // Each round advances the looper clock 50 ms and sleeps 20 ms of real time so background
        // threads can post results. settle(1000) makes 20 rounds, about 400 ms real, and a value
        // not divisible by 50 rounds up.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void show(String step, Activity activity) {
        System.out.println("== " + step);
        System.out.println("screen: " + texts(activity.getWindow().getDecorView(), new ArrayList<>()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
        if (ShadowToast.shownToastCount() > sToasts) {
            sToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Drains the recorded starts, so the next show lists only new ones.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getComponent().getClassName() + " " + started.getExtras());
        }
    }

    private static List<String> texts(View view, List<String> found) {
        // Walks the tree depth-first, keeping only shown TextViews that hold text, in view order.
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        // MyImageButton draws its label rather than holding it in a TextView, so the private mText
        // is read by reflection and printed in brackets.
        String label = view instanceof MyImageButton ? ReflectionHelpers.getField(view, "mText") : "";
        if (view.isShown() && !label.isEmpty()) {
            found.add("[" + label + "]");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
