/*
 * Runs a daily reminder. The saved time in the "alarm" preferences drives schedule(), which arms
 * one AlarmManager broadcast to AlarmReceiver for the next hour:minute, and that receiver calls
 * fire(). fire() makes sure both notification channels exist, tries to play the bundled snd_arrow
 * clip through MediaPlayer, and then posts the card. The card goes on the silent channel if
 * playback started and on the sounding channel if not, so the clip is heard once. The static mp
 * and focus fields hold the playback state that play() and stopPlay() share. diag() and
 * channelSilenced() read back volume, ringer, Do Not Disturb and channel settings to explain a
 * silent alarm.
 */
package com.valvilio.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * منبّه «٥ دقائق مع ربنا»: جدولة الميعاد، قنوات الإشعار، تشغيل الصوت من داخل التطبيق
 * (MediaPlayer)، وكارت الإشعار.
 */
public class Alarm {
    /**
     * CH is the channel whose notifications carry the clip as their sound; notifyNow() picks
     * CH_SILENT for the same card when the app is already playing the clip itself.
     */
    static final String CH = "yakenisa_v5";
    static final String CH_SILENT = "yakenisa_v5s";
    static final String CARD_TITLE = "٥ دقائق مع ربنا";
    static final String CARD_OPEN = "\uD83D\uDE4F افتح";
    static final String CARD_LATER = "بعدين";
    /**
     * The player currently sounding, or null; play() sets it and stopPlay() releases and clears
     * it, so a new play() first ends any earlier one.
     */
    static MediaPlayer mp;
    /** Holds the audio focus that play() asked for, until stopPlay() gives it back. */
    static AudioManager focus;
    /**
     * Holds the simple class name of the latest caught failure, prefixed "ms:" or "msrw:" when it
     * came from soundUri(); fire() appends it to the stored "last" line, and nothing clears it.
     */
    static String lastErr = "";

    /**
     * One private preferences file holds every setting used here: on, h, m, msuri, msver, ovAsked
     * and last.
     */
    static SharedPreferences p(Context c) { return c.getSharedPreferences("alarm", Context.MODE_PRIVATE); }

    /** مسار صوت قناة الإشعار: قبل أندرويد 10 نسخة raw من التطبيق؛ بعدها نسخة في
     *  MediaStore (Notifications/) بتتحدّث لو نسختها أقدم من 4. لو حصل خطأ بيرجع للـraw. */
    static android.net.Uri soundUri(Context c) {
        // URI of the packaged raw clip; it is returned below API 29 and whenever the MediaStore
        // path fails or insert() gives null.
        android.net.Uri raw = android.net.Uri.parse(
                "android.resource://" + c.getPackageName() + "/raw/snd_arrow");
        if (Build.VERSION.SDK_INT < 29) return raw; // قبل أندرويد 10 بنستخدم نسخة الـraw على طول
        try {
            String u = p(c).getString("msuri", null);
            if (u != null) {
                try {
                    // Opening and closing the stored URI is only a probe: if the entry is gone
                    // this throws, lastErr gets "msrw:", and the code falls through to insert a
                    // fresh copy.
                    c.getContentResolver().openFileDescriptor(android.net.Uri.parse(u), "r").close();
                    int ver = p(c).getInt("msver", 0);
                    if (ver < 4) { // تحديث الملف بتاع التطبيق (حتى بعد تركيب فوق نسخة قديمة)
                        // Mode "wt" truncates the existing entry before the raw bytes are copied
                        // in, so the stored URI stays the same while its content is replaced.
                        java.io.OutputStream o = c.getContentResolver()
                                .openOutputStream(android.net.Uri.parse(u), "wt");
                        java.io.InputStream in = c.getResources().openRawResource(R.raw.snd_arrow);
                        byte[] b = new byte[8192]; int n;
                        while ((n = in.read(b)) > 0) o.write(b, 0, n);
                        o.close(); in.close();
                        // The version is recorded only after the copy finishes, so a failure
                        // during the copy leaves the old number and the next call tries the
                        // rewrite again.
                        p(c).edit().putInt("msver", 4).apply();
                    }
                    return android.net.Uri.parse(u); // الملف سليم والمحتوى محدّث
                } catch (Throwable rw) { lastErr = "msrw:" + rw.getClass().getSimpleName(); }
            }
            // No readable stored entry: a new notification-sound row is inserted under
            // Notifications/ and the raw clip is copied into it.
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Audio.Media.DISPLAY_NAME, "valvilio_5min_hymn.ogg");
            cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
            cv.put(MediaStore.Audio.Media.RELATIVE_PATH, "Notifications/");
            cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
            android.net.Uri uri = c.getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
            // insert() can return null without throwing; the raw URI is used then and nothing is
            // stored, so the next call tries the insert again.
            if (uri == null) return raw;
            java.io.OutputStream out = c.getContentResolver().openOutputStream(uri);
            java.io.InputStream in = c.getResources().openRawResource(R.raw.snd_arrow);
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.close(); in.close();
            // إذن قراءة للـSystemUI عشان يقدر يشغّل الصوت
            try {
                c.grantUriPermission("com.android.systemui", uri,
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignored) {}
            // Storing the URI with version 4 sends later calls down the probe path above instead
            // of inserting another copy.
            p(c).edit().putString("msuri", uri.toString()).putInt("msver", 4).apply();
            return uri;
        } catch (Throwable t) {
            lastErr = "ms:" + t.getClass().getSimpleName();
            return raw;
        }
    }

    /**
     * The alarm is off until save() stores on = true.
     */
    static boolean enabled(Context c) { return p(c).getBoolean("on", false); }

    /**
     * With nothing saved, hour() and minute() give 20:00.
     */
    static int hour(Context c) { return p(c).getInt("h", 20); }

    static int minute(Context c) { return p(c).getInt("m", 0); }

    /**
     * save() only writes the values; schedule() reads them afterwards, so the armed alarm changes
     * only when schedule() runs.
     */
    static void save(Context c, boolean on, int h, int m) {
        p(c).edit().putBoolean("on", on).putInt("h", h).putInt("m", m).apply();
    }

    /**
     * Request code 7 with an intent that has no extras gives the same PendingIntent identity on
     * every call, so cancel() and each set call act on a single alarm; FLAG_IMMUTABLE is added
     * from API 23, where the flag exists.
     */
    static PendingIntent pi(Context c) {
        return PendingIntent.getBroadcast(c, 7, new Intent(c, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    static void cancel(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi(c));
    }

    /** يجدوِل الميعاد الجاي. يرجّع true لو جدوله بدقّة (أو لو المنبّه مقفول)، false لو رتّبه تقريبي. */
    static boolean schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means that turning the alarm off or changing the time never leaves an
        // earlier trigger armed.
        cancel(c);
        if (!enabled(c)) return true;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour(c));
        cal.set(Calendar.MINUTE, minute(c));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A slot less than a second ahead moves to tomorrow. For example, at 19:59:59.500 with
        // 20:00 saved, the target is only 500 ms away, which is within now + 1000, so the alarm is
        // set for 20:00 the next day.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 1000) cal.add(Calendar.DAY_OF_YEAR, 1);
        long when = cal.getTimeInMillis();
        // أندرويد 12+ ممكن يمنع المنبّه الدقيق — لو مش متاح بنرتّب تقريبي
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        try {
            if (exact) {
                if (Build.VERSION.SDK_INT >= 23)
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(c));
                else
                    am.setExact(AlarmManager.RTC_WAKEUP, when, pi(c));
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(c));
            }
            // The result is true only on the exact path; the inexact idle-allowed path returns
            // false.
            return exact;
        } catch (SecurityException se) {
            // If the platform refuses the call with SecurityException, a plain inexact set() still
            // arms the alarm and the caller gets false.
            am.set(AlarmManager.RTC_WAKEUP, when, pi(c));
            return false;
        }
    }

    /** قنوات الإشعار: قناة بالصوت، وقناة منفصلة صامتة بنستخدمها لما الصوت يشتغل
     *  فعلاً من داخل التطبيق عشان مانسمعوش مرتين. */
    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // تنظيف قنوات الإصدارات القديمة
        try {
            // Each listed id is removed so that, of these ids, only CH and CH_SILENT are left in
            // the system settings.
            nm.deleteNotificationChannel("yakenisa_v1");
            nm.deleteNotificationChannel("yakenisa_v2");
            nm.deleteNotificationChannel("yakenisa_v2s");
            nm.deleteNotificationChannel("yakenisa_v3");
            nm.deleteNotificationChannel("yakenisa_v3s");
            nm.deleteNotificationChannel("yakenisa_v4");
            nm.deleteNotificationChannel("yakenisa_v4s");
        } catch (Exception ignored) {}
        // القناة الأساسية: بصوت، وبتحاول تتخطى عدم الإزعاج
        NotificationChannel ch = new NotificationChannel(CH, "٥ دقايق مع ربنا",
                NotificationManager.IMPORTANCE_HIGH);
        // soundUri() runs on each call, which also refreshes the MediaStore copy; once a channel
        // id exists the system keeps its sound, so a different sound needs a different id.
        ch.setSound(soundUri(c), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        // Any exception here is ignored so the channel is still created, just without the Do Not
        // Disturb bypass.
        try { ch.setBypassDnd(true); } catch (Exception ignored) {}
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
        // صامتة للكارت لما الصوت يشتغل من التطبيق
        NotificationChannel cs = new NotificationChannel(CH_SILENT, "٥ دقايق مع ربنا (الصوت من التطبيق)",
                NotificationManager.IMPORTANCE_HIGH);
        // A null sound makes cards on this channel silent, while high importance and vibration
        // still let them pop up and buzz.
        cs.setSound(null, null);
        cs.enableVibration(true);
        cs.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(cs);
    }

    /** سؤال إذن الظهور فوق البرامج — مرة واحدة، من داخل التطبيق. */
    static void askOverlay(final Activity a) {
        try {
            if (Overlay.can(a)) return;
            // ovAsked is written before the dialog shows, so the question appears at most once
            // even if the user taps "later" or dismisses it; an already granted permission skips
            // it entirely.
            if (p(a).getBoolean("ovAsked", false)) return;
            p(a).edit().putBoolean("ovAsked", true).apply();
            new android.app.AlertDialog.Builder(a)
                    .setTitle("عشان الكارت يظهر على الشاشة")
                    .setMessage("عشان كارت «٥ دقائق مع ربنا» يطلع قدامك على الشاشة في ميعاده حتى وإنت في تطبيق تاني، التطبيق محتاج إذن «العرض فوق التطبيقات». هنفتحلك صفحة الإذن: فعّله وارجع.\nلو ماتفعّلش هيوصلك التنبيه كإشعار عادي.")
                    .setPositiveButton("افتح الإذن", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface d, int w) {
                            // Opens the overlay permission screen for this package; if no such
                            // screen can be started, the error is ignored.
                            try { a.startActivity(new Intent(
                                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                    android.net.Uri.parse("package:" + a.getPackageName())));
                            } catch (Throwable ignored) {}
                        }
                    }).setNegativeButton("بعدين", null).show();
        } catch (Throwable ignored) {}
    }

    /**
     * withinApp is true when the app is already playing the clip. It selects CH_SILENT on API 26+
     * and skips the builder sound below that. The fixed id 1001 makes each call replace the
     * previous card.
     */
    static void notifyNow(Context c, boolean withinApp) {
        channel(c);
        Intent open = new Intent(c, Main.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 8 keeps this activity PendingIntent apart from the alarm broadcast (7) and
        // the later button (10); the card tap and the open button both use it.
        PendingIntent pOpen = PendingIntent.getActivity(c, 8, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, withinApp ? CH_SILENT : CH)
                : new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("شباب المسيح: خمس دقايق مش كتير على ربنا")
                .setContentIntent(pOpen).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM);
        // كارت مخصّص (أندرويد ٧+) فيه نص اليوم، وتحته زرّين: افتح / بعدين
        if (Build.VERSION.SDK_INT >= 24) {
            // Any failure while building the custom card is swallowed, and the plain titled
            // notification is still posted.
            try {
                // The verse line is today's text, followed by its reference in parentheses when
                // one exists; with no text the line is hidden.
                WData.Row tr = WData.today(c);
                String bible = "";
                if (tr != null && tr.v != null && tr.v.length() > 0)
                    bible = tr.v + (tr.r != null && tr.r.length() > 0 ? "  (" + tr.r + ")" : "");
                android.widget.RemoteViews nv = new android.widget.RemoteViews(
                        c.getPackageName(), R.layout.ac_card);
                nv.setTextViewText(R.id.ac_t, CARD_TITLE);
                nv.setTextViewText(R.id.ac_v, bible);
                if (bible.length() == 0) nv.setViewVisibility(R.id.ac_v, android.view.View.GONE);
                b.setCustomContentView(nv).setCustomBigContentView(nv)
                        .setCustomHeadsUpContentView(nv)
                        .setStyle(new Notification.DecoratedCustomViewStyle());
                PendingIntent pLater = PendingIntent.getBroadcast(c, 10, new Intent(c, CardDismiss.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
                b.addAction(new Notification.Action.Builder(null, CARD_OPEN, pOpen).build());
                b.addAction(new Notification.Action.Builder(null, CARD_LATER, pLater).build());
            } catch (Throwable ignored) {}
        }
        // Before API 26 the sound comes from the builder rather than a channel, so the raw clip is
        // attached only when the app is not already playing it.
        if (Build.VERSION.SDK_INT < 26 && !withinApp)
            b.setSound(android.net.Uri.parse("android.resource://" + c.getPackageName()
                    + "/raw/snd_arrow")).setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_VIBRATE);
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);
        try { Overlay.show(c); } catch (Throwable ignored) {} // كارت عائم مع شريط الحالة
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(1001, b.build());
    }

    /** يشغّل نسخة res/raw بـMediaPlayer؛ يرجّع true لو الصوت اشتغل فعلاً. */
    static boolean play(final Context c, final Runnable onDone) {
        try {
            // Releases any player and audio focus left from an earlier call before starting again.
            stopPlay();
            // طلب تركيز الصوت على قناة المنبّه
            try {
                AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                m.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // The manager is stored after the request so that stopPlay() can give the focus
                // back later.
                focus = m;
            } catch (Throwable ignored) {}
            final MediaPlayer p = new MediaPlayer();
            android.content.res.AssetFileDescriptor afd = c.getResources()
                    .openRawResourceFd(R.raw.snd_arrow);
            // The raw resource is read by offset and length inside the package file, so the
            // descriptor can be closed once the data source is set.
            p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // prepare() runs synchronously, so start() can follow at once without waiting for a
            // callback.
            p.prepare();
            // Completion and error both release the player and run onDone; because onError returns
            // true, the framework does not also call onCompletion after an error.
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) { stopPlay(); if (onDone != null) onDone.run(); }
            });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int w, int e) {
                    stopPlay(); if (onDone != null) onDone.run(); return true;
                }
            });
            mp = p;
            p.start();
            // The return value reports whether the player is actually running right after start().
            return p.isPlaying();
        } catch (Throwable e) {
            lastErr = e.getClass().getSimpleName();
            stopPlay();
            return false;
        }
    }

    static void stopPlay() {
        // Each step is guarded on its own, so a failing release still clears the field and still
        // gives back the focus.
        try { if (mp != null) mp.release(); } catch (Throwable ignored) {}
        mp = null;
        try { if (focus != null) focus.abandonAudioFocus(null); } catch (Throwable ignored) {}
        focus = null;
    }

    /** يشغّل الصوت ويعرض الكارت، ويرجّع تقرير التشخيص. */
    static String fire(final Context c, final Runnable onDone) {
        // The channels must exist before notifyNow() posts the card.
        channel(c);
        final boolean ok = play(c, onDone);
        // Stores something like "07:30" plus the success text, or the failure text followed by
        // lastErr, under "last".
        p(c).edit().putString("last",
                new SimpleDateFormat("HH:mm").format(new Date())
                        + (ok ? " صوت التطبيق اشتغل" : " صوت التطبيق فشل " + lastErr)).apply();
        // Passing ok selects the silent channel when the player is already sounding, so the clip
        // is never heard twice.
        notifyNow(c, ok);
        // When playback did not start, no completion callback will come, so onDone runs here; in
        // AlarmReceiver this finishes the broadcast early.
        if (!ok && onDone != null) onDone.run();
        return diag(c, ok);
    }

    /** صورة عن إعدادات الصوت والإشعارات — بتساعد توصل للسبب لما المنبّه يسكت. */
    static String diag(Context c, boolean played) {
        // Lines are appended one by one; if any system query throws, the report stops there and
        // whatever was built so far is returned.
        StringBuilder r = new StringBuilder(played ? "الصوت اشتغل من التطبيق ✅" : "الصوت من التطبيق ما اشتغلش ❌");
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            r.append("\nصوت المنبه: ").append(am.getStreamVolume(AudioManager.STREAM_ALARM))
             .append("/").append(am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
            int rm = am.getRingerMode();
            r.append("\nالرنين: ").append(rm == AudioManager.RINGER_MODE_SILENT ? "صامت"
                    : rm == AudioManager.RINGER_MODE_VIBRATE ? "اهتزاز" : "عادي");
            if (Build.VERSION.SDK_INT >= 24) r.append("\nالإشعارات: ")
                    .append(nm.areNotificationsEnabled() ? "مفعلة" : "مقفولة ❌");
            if (Build.VERSION.SDK_INT >= 23) {
                int f = nm.getCurrentInterruptionFilter();
                // Any interruption filter other than ALL is reported as Do Not Disturb being on.
                r.append("\nعدم الإزعاج: ").append(f == NotificationManager.INTERRUPTION_FILTER_ALL
                        ? "مقفول" : "شغال ⚠️");
            }
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = nm.getNotificationChannel(CH);
                if (ch != null) {
                    // Importance below IMPORTANCE_DEFAULT, which plays no sound, is marked with a
                    // warning, and so is a channel with no sound set.
                    r.append("\nأهمية القناة: ").append(ch.getImportance())
                     .append(ch.getImportance() < NotificationManager.IMPORTANCE_DEFAULT ? " ⚠️" : "");
                    r.append(ch.getSound() == null ? "\nصوت القناة: مقفول ⚠️"
                            : "\nمسار صوت القناة: " + ch.getSound());
                }
            }
        } catch (Throwable ignored) {}
        return r.toString();
    }

    /** هل صوت كارت الإشعار مقفول/صامت؟ */
    static boolean channelSilenced(Context c) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = ((NotificationManager) c.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotificationChannel(CH);
                // This uses the same two tests that diag() flags; a missing channel, an API below
                // 26, or any exception counts as not silenced.
                return ch != null && (ch.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                        || ch.getSound() == null);
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
