/*
 * Runs a foreground service that plays a list of audio clips one after another for a widget's play
 * button. onStartCommand reads the clips, title and widget id from the intent. It then shows an
 * ongoing notification with a stop action, marks the widget in WU.playing and redraws all widgets.
 * playNext walks the list, and each clip's completion or error callback moves on to the next clip.
 * A "STOP" action, a repeat start of the same list while a player exists, or the end of the list
 * all go through finish. finish releases the player, clears the playing set and stops the service.
 */
package com.valvilio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

public class WPlay extends Service {
    MediaPlayer player;
    String[] clips;
    int widgetId = -1;
    int idx = 0;
    String title = "";
    /**
     * Static comma-joined key of the list being played; clips {"A","B"} give "A,B". A second start
     * with the same key while a player exists stops playback instead of restarting it, and finish
     * resets the key to null.
     */
    static String cur = null;

    static final String CHANNEL_ID = "wd_play";
    static final int NOTIFICATION_ID = 7711;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String act = intent.getAction();
        if ("STOP".equals(act)) { finish(); return START_NOT_STICKY; }
        clips = intent.getStringArrayExtra("clips");
        String t = intent.getStringExtra("title");
        title = (t == null) ? "شباب المسيح" : t;
        if (clips == null || clips.length == 0) { stopSelf(); return START_NOT_STICKY; }
        String key = TextUtils.join(",", clips);
        if (player != null && key.equals(cur)) { finish(); return START_NOT_STICKY; }
        cur = key;
        widgetId = intent.getIntExtra("wid", -1);
        // The notification is posted before playback begins; if building it fails, the error is
        // swallowed and playback goes on anyway.
        startFg();
        idx = 0;
        try {
            // Only one widget is marked as playing at a time: the set is cleared before the new id
            // is added, and updAll redraws every widget so any earlier button reverts.
            WU.playing.clear();
            if (widgetId >= 0) WU.playing.add(widgetId);
            WU.updAll(this);
        } catch (Throwable t2) {}
        playNext();
        return START_NOT_STICKY;
    }

    void startFg() {
        try {
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and later a notification needs a channel; creating an existing channel
                // again is harmless, so this runs on each start.
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "تشغيل الصوت من الويدجت", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
                b = new Notification.Builder(this, CHANNEL_ID);
            } else {
                b = new Notification.Builder(this);
            }
            Intent open = new Intent(this, Main.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent op = PendingIntent.getActivity(this, 900, open,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping the stop action sends a "STOP" intent back to this service, and
            // onStartCommand routes it to finish.
            PendingIntent sp = PendingIntent.getService(this, 901,
                    new Intent(this, WPlay.class).setAction("STOP"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            b.setSmallIcon(R.mipmap.ic_launcher)
             .setContentTitle(title)
             .setContentText("بيشتغل من غير ما تفتح البرنامج")
             .setContentIntent(op)
             .setOngoing(true)
             .setOnlyAlertOnce(true)
             .addAction(android.R.drawable.ic_media_pause, "إيقاف", sp);
            startForeground(NOTIFICATION_ID, b.build());
        } catch (Throwable t) {}
    }

    void playNext() {
        if (clips == null || idx >= clips.length) { finish(); return; }
        // idx advances before the clip is tried, so a clip that fails to load is skipped on the
        // recursive call rather than retried.
        final String raw = clips[idx++];
        try {
            if (player != null) {
                try { player.release(); } catch (Throwable t) {}
                player = null;
            }
            // A "raw:" prefix names a raw resource, so "raw:x" looks up resource x. Any other
            // value names an .ogg asset under audio/q, the same path that WData.hasClip checks.
            if (raw.indexOf("raw:") == 0) {
                int resId = getResources().getIdentifier(raw.substring(4), "raw", getPackageName());
                if (resId == 0) { playNext(); return; }
                player = MediaPlayer.create(this, resId);
                if (player == null) { playNext(); return; }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer mp) { playNext(); }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override public boolean onError(MediaPlayer mp, int what, int extra) { playNext(); return true; }
                });
                player.start();
                return;
            }
            player = new MediaPlayer();
            AssetFileDescriptor fd = getAssets().openFd("audio/q/" + raw + ".ogg");
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { playNext(); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) { playNext(); return true; }
            });
            // prepare runs synchronously; any exception in this block falls to the catch, which
            // moves on to the next clip.
            player.prepare();
            player.start();
        } catch (Throwable e) { playNext(); }
    }

    void finish() {
        try {
            if (player != null) { player.stop(); player.release(); }
        } catch (Throwable t) {}
        player = null;
        cur = null;
        try {
            WU.playing.clear();
            WU.updAll(this);
        } catch (Throwable t) {}
        try { stopForeground(true); } catch (Throwable t) {}
        try {
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
        } catch (Throwable t) {}
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Clears the playing set and redraws the widgets as finish does, so the buttons revert
        // even when the system stops the service.
        try { if (player != null) player.release(); } catch (Throwable t) {}
        player = null;
        try {
            WU.playing.clear();
            WU.updAll(this);
        } catch (Throwable t) {}
        super.onDestroy();
    }

}
