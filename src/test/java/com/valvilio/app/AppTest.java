/*
 * Base for the Robolectric tests. It launches Main with a media player stub and raised media
 * volume, and reaches the page bridge registered under the name AndroidTTS. It also drives the
 * main looper, lists alarms by their target receiver, and fakes a local clock by shifting the
 * default time zone. at changes the process-wide default zone, so restoreZone puts back the zone
 * captured at class load after every test.
 */
package com.valvilio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: the app, Main as the phone starts it, its bridge, alarms and a fixed clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreZone() { TimeZone.setDefault(ZONE); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Main launched as the phone would, with media that plays and the media volume up. */
    static Main main() {
        // Every data source reports a 500 ms length and no preparation delay, so players the app
        // creates can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // setup runs the full launch sequence through resume and visible, as a launcher start
        // would.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    static Main.Bridge bridge(Main m) { return (Main.Bridge) shadowOf(m.webView).getJavascriptInterface("AndroidTTS"); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs the main-looper work the click posted, so its effects are visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the fake clock by ms and runs every task that falls due in that span.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static List<ScheduledAlarm> alarms(Class<?> receiver) {
        List<ScheduledAlarm> out = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) out.add(a);
        return out;
    }

    /** Moves the local clock to the next given weekday and time (half a minute in). */
    static void at(int dow, int h, int m) {
        // The system clock is left alone. A fixed-offset zone is chosen so that local time reads
        // h:m:30 on the target weekday. For example, UTC Tuesday 12:00:00 with target Wednesday
        // 10:00 gives an offset of 22 h 0 min 30 s.
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 30); c.set(Calendar.MILLISECOND, 0);
        // (dow − today + 7) % 7 gives days ahead in 0..6, so today's weekday stays today, even
        // when the time is earlier.
        c.add(Calendar.DAY_OF_YEAR, (dow - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "T"));
    }
}
