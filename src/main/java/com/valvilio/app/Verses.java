/*
 * Schedules and posts the hourly verse notification. Settings live in the private "verses"
 * preferences (on flag, sh, eh, step); save writes them and the getters read them back with
 * defaults 8, 22 and 1. schedule keeps at most one pending broadcast: it cancels the PendingIntent
 * from pi, then, when the feature is on, sets one alarm at the time next computes, exact where the
 * platform allows. post picks a row from WData.all by day and hour and shows it on channel CH with
 * the snd_verse sound.
 */
package com.valvilio.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.List;

/** آيات بالساعة: من ساعة البداية لساعة النهاية كل ساعة أو ساعتين أو ٣، إشعار فيه آية ومرجعها. */
public class Verses {
    /**
     * post creates this channel only when it does not exist yet. On API 26+ its sound and
     * importance therefore stay as first created.
     */
    static final String CH = "verses_v1";

    static SharedPreferences p(Context c) { return c.getSharedPreferences("verses", Context.MODE_PRIVATE); }

    static boolean on(Context c) { return p(c).getBoolean("on", false); }

    static int sh(Context c) { return p(c).getInt("sh", 8); }

    static int eh(Context c) { return p(c).getInt("eh", 22); }

    static int step(Context c) { return p(c).getInt("step", 1); }

    /**
     * apply writes to disk later, but reads through the same SharedPreferences object see the new
     * values at once. That lets schedule run straight after save.
     */
    static void save(Context c, boolean on, int sh, int eh, int step) {
        p(c).edit().putBoolean("on", on).putInt("sh", sh).putInt("eh", eh).putInt("step", step).apply();
    }

    /** أول ساعة من sh, sh+step, … لحد eh بعد now النهارده، وإلا sh بكرة. */
    static long next(Context c, long now) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(now);
        // Truncating to the hour in the default time zone makes every candidate a whole hour on
        // the same date as now.
        d.set(Calendar.MINUTE, 0); d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
        // A stored step of 0 or less counts as 1, so the loop always advances.
        int st = Math.max(1, step(c));
        // Candidates run sh, sh+step, … while not past eh. For sh 8, eh 12, step 3 they are 8 and
        // 11, so at 9:15 the result is 11:00, and at 11:30 none is left. If sh is greater than eh
        // the loop never runs.
        for (int h = sh(c); h <= eh(c); h += st) {
            d.set(Calendar.HOUR_OF_DAY, h);
            // The comparison is strict, so a call at exactly 7:00 skips the 7:00 slot and returns
            // the next one.
            if (d.getTimeInMillis() > now) return d.getTimeInMillis();
        }
        d.set(Calendar.HOUR_OF_DAY, sh(c));
        // Adding to DAY_OF_YEAR also rolls the year. For example, 31 Dec at 9:00 with window 6 to
        // 9 gives 1 Jan at 6:00.
        d.add(Calendar.DAY_OF_YEAR, 1);
        return d.getTimeInMillis();
    }

    static PendingIntent pi(Context c) {
        // Request code 11 and a component-only intent give the same PendingIntent on every call,
        // which is what lets cancel remove the alarm set earlier.
        return PendingIntent.getBroadcast(c, 11, new Intent(c, VerseReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    static void cancel(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi(c));
    }

    /** يرجّع true لو جدوله بدقّة (أو لو الآيات مقفولة)، false لو تقريبي. */
    static boolean schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancelling before the on check means turning the feature off also clears any pending
        // alarm.
        cancel(c);
        if (!on(c)) return true;
        long when = next(c, System.currentTimeMillis());
        // Before API 31 exact alarms need no permission. From 31, canScheduleExactAlarms decides,
        // and a refusal falls back to an inexact while-idle alarm.
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        try {
            if (exact) {
                if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(c));
                else am.setExact(AlarmManager.RTC_WAKEUP, when, pi(c));
            } else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(c));
            return exact;
        } catch (SecurityException se) {
            // If setting the alarm still throws SecurityException, a plain inexact alarm is used
            // and false is returned.
            am.set(AlarmManager.RTC_WAKEUP, when, pi(c));
            return false;
        }
    }

    /** إشعار بآية الساعة من صفوف wd_days، بصوت snd_verse. */
    static void post(Context c) {
        List<WData.Row> rows = WData.all(c);
        // With no rows nothing is posted, not even the channel.
        if (rows.isEmpty()) return;
        Calendar now = Calendar.getInstance();
        // The index moves one row per hour of the year: ((dayOfYear−1)·24 + hour) mod rows. For
        // example, 2 Jan at 05:00 with 10 rows gives (24+5) % 10 = 9.
        WData.Row r = rows.get(((now.get(Calendar.DAY_OF_YEAR) - 1) * 24 + now.get(Calendar.HOUR_OF_DAY)) % rows.size());
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri snd = Uri.parse("android.resource://" + c.getPackageName() + "/raw/snd_verse");
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "آيات بالساعة", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(snd, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(c, Main.class); open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pOpen = PendingIntent.getActivity(c, 12, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // r.r is added in parentheses only when it is non-empty.
        String text = r.v + (r.r.length() > 0 ? "  (" + r.r + ")" : "");
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CH) : new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("✝ آية الساعة").setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pOpen).setAutoCancel(true);
        // Below API 26 there are no channels, so sound and priority are set on the notification
        // itself.
        if (Build.VERSION.SDK_INT < 26) { b.setSound(snd); b.setPriority(Notification.PRIORITY_HIGH); }
        // The fixed id 2001 makes each new verse replace the previous notification.
        nm.notify(2001, b.build());
    }
}
