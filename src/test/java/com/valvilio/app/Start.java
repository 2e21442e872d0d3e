/*
 * Starts Main once and prints the loaded page, the bell label, each scheduled alarm and whether
 * the welcome hymn plays, for reading rather than checking; it asserts nothing.
 */
package com.valvilio.app;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** The start: launches Main under Robolectric (the phone's stand-in) and prints what its screen holds. */
public class Start extends AppTest {
    @Test
    public void start() {
        Main m = main();
        FrameLayout wrap = (FrameLayout) m.webView.getParent();
        System.out.println("page: " + shadowOf(m.webView).getLastLoadedUrl());
        System.out.println("bell: " + ((TextView) wrap.getChildAt(1)).getText());
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Each alarm is named by the short class name of the component in its PendingIntent's
        // saved intent, with its trigger time as a Date.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            System.out.println("scheduled: " + shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName() + " at " + new java.util.Date(a.triggerAtTime));
        System.out.println("welcome hymn playing: " + (m.welcomePlayer != null && m.welcomePlayer.isPlaying()));
    }
}
