package com.valvilio.app;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** The start: launches Main under Robolectric (the phone's stand-in) and prints what its screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // What a phone offers: media that plays, and the media volume up.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Context app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        FrameLayout wrap = (FrameLayout) m.webView.getParent();
        System.out.println("page: " + shadowOf(m.webView).getLastLoadedUrl());
        System.out.println("bell: " + ((TextView) wrap.getChildAt(1)).getText());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            System.out.println("scheduled: " + shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName() + " at " + new java.util.Date(a.triggerAtTime));
        System.out.println("welcome hymn playing: " + (m.welcomePlayer != null && m.welcomePlayer.isPlaying()));
    }
}
