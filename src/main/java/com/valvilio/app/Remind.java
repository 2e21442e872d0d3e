/*
 * Schedules local reminders for a fixed set of keys through AlarmManager broadcasts and shows them
 * as notifications. Each key's enabled flag, hour and minute live in the "rem" preferences. save
 * and dutySet write them and then call schedule, which always cancels the key's pending alarm
 * before setting the next one. When an alarm fires, RemindReceiver calls schedule for the next
 * occurrence and then post, so every alarm is one-shot and the chain goes on only while the key
 * stays enabled. The "duty" key fires hourly inside a start–end hour window until dutyMark records
 * today's date, after which the next alarm moves to the following day.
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

/** نظام التذكيرات المحلية (تتشغّل حتى لو البرنامج مقفول).
 *  كل تذكير ليه مفتاح اسمه (gospel/agpeya/mass/meeting/duty)
 *  وتخزين خفيف بـ SharedPreferences. */
public class Remind {

    /* مفتاح, ملف صوت, عنوان, نص, أسبوعي(0/1), ساعة افتراضية, دقيقة */
    static final String[][] EV = {
        {"gospel",   "snd_gospel",   "✝ إنجيل النهارده",        "وقت تقرا إنجيل النهارده",                       "0","8","0"},
        {"agpeya",   "snd_agpeya",   "🕊️ وقت الأجبية",          "تعالى نصلي الأجبية مع بعض",                     "0","21","0"},
        {"mass",     "snd_mass",     "⛪ القداس",                "النهارده القداس، ماتنساش",                      "1","8","0"},
        {"meeting",  "snd_meeting",  "👥 اجتماع شباب المسيح",   "مستنينك النهارده الساعة ٧ في كنيسة الشهداء",   "1","18","0"},
        {"duty",     "snd_gospel",   "🌅 وجبة النهارده",        "وجبة النهارده والقراية مستنيينك. افتح البرنامج وكمّل معانا", "0","9","0"}};

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("rem", Context.MODE_PRIVATE); }

    /**
     * Linear search over EV that returns null for an unknown key; schedule and post then do
     * nothing, and h/m fall back to 8:00.
     */
    static String[] ev(String k) { for (String[] e : EV) if (e[0].equals(k)) return e; return null; }

    static boolean on(Context c, String k) {
        // The enabled flag defaults to false for every key except "duty", which stays on until it
        // is turned off.
        return p(c).getBoolean(k + "_on", k.equals("duty")); }

    /* === وجبة اليوم === */
    static String today() { java.util.Calendar d = java.util.Calendar.getInstance(); return d.get(java.util.Calendar.YEAR) + "-" + (d.get(java.util.Calendar.MONTH) + 1) + "-" + d.get(java.util.Calendar.DAY_OF_MONTH); }

    /**
     * True only while the stored unpadded year-month-day string equals today's, so the flag lapses
     * by itself on a new day without any clearing.
     */
    static boolean dutyDone(Context c) {
        return today().equals(p(c).getString("duty_read_done", "")); }

    /**
     * Removes the duty notification already shown (id code("duty") + 3000) and reschedules, so
     * dutyNext skips the rest of today.
     */
    static void dutyMark(Context c) {
        p(c).edit().putString("duty_read_done", today()).apply();
        try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(code("duty") + 3000); } catch (Throwable x) {}
        schedule(c, "duty"); }

    static int dutyStart(Context c) {
        // A stored start hour outside 0..23 falls back to 9; the end hour below falls back to 22
        // the same way.
        int h = p(c).getInt("duty_start_v213", 9); return (h < 0 || h > 23) ? 9 : h; }

    static int dutyEnd(Context c) {
        int h = p(c).getInt("duty_end_v221", 22); return (h < 0 || h > 23) ? 22 : h; }

    /**
     * The window includes both ends and wraps past midnight when start is after end: with s=22 and
     * e=2, hours 23 and 1 are inside and 10 is not; s == e means that single hour.
     */
    static boolean dutyIn(int h, int s, int e) {
        return s <= e ? (h >= s && h <= e) : (h >= s || h <= e); }

    /**
     * Keeps the current end hour; RemindReceiver's stop action uses this overload.
     */
    static void dutySet(Context c, boolean on, int start) { dutySet(c, on, start, dutyEnd(c)); }

    static void dutySet(Context c, boolean on, int start, int end) {
        // Out-of-range hours are stored as the defaults. schedule then cancels the alarm and, when
        // duty is disabled, sets none, and the notification already shown is removed too.
        p(c).edit().putBoolean("duty_on", on).putInt("duty_start_v213", (start < 0 || start > 23) ? 9 : start).putInt("duty_end_v221", (end < 0 || end > 23) ? 22 : end).apply();
        schedule(c, "duty"); if (!on) { try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(code("duty") + 3000); } catch (Throwable x) {} } }

    static boolean dutyWindow(Context c) {
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        return dutyIn(h, dutyStart(c), dutyEnd(c)); }

    /**
     * Starts at the top of the next whole hour. Example with window 9–22 at 10:35: not done gives
     * 11:00, done gives 9:00 tomorrow. dutyIn always contains the start hour, so a match comes
     * within 24 steps and the 72-step limit only bounds the loop.
     */
    static long dutyNext(Context c) {
        /* أقرب ساعة جوّه فترة الوجبة، ولو اتقرت النهارده بنتخطّى باقي النهارده. */
        java.util.Calendar n = java.util.Calendar.getInstance(), d = (java.util.Calendar) n.clone(); d.set(java.util.Calendar.MINUTE,0); d.set(java.util.Calendar.SECOND,0); d.set(java.util.Calendar.MILLISECOND,0); d.add(java.util.Calendar.HOUR_OF_DAY,1);
        for (int i = 0; i < 72; i++) {
            int h = d.get(java.util.Calendar.HOUR_OF_DAY); boolean td = d.get(java.util.Calendar.YEAR)==n.get(java.util.Calendar.YEAR)&&d.get(java.util.Calendar.DAY_OF_YEAR)==n.get(java.util.Calendar.DAY_OF_YEAR); if (dutyIn(h, dutyStart(c), dutyEnd(c)) && (!td || !dutyDone(c))) return d.getTimeInMillis(); d.add(java.util.Calendar.HOUR_OF_DAY,1);
        }
        return d.getTimeInMillis(); }

    /**
     * Uses the stored hour, else the EV default; unknown keys get 8, and m likewise gives 0.
     */
    static int h(Context c, String k) {
        String[] e = ev(k);
        return p(c).getInt(k + "_h", e == null ? 8 : Integer.parseInt(e[5])); }

    static int m(Context c, String k) {
        String[] e = ev(k);
        return p(c).getInt(k + "_m", e == null ? 0 : Integer.parseInt(e[6])); }

    static void save(Context c, String k, boolean on, int hh, int mm) {
        p(c).edit().putBoolean(k + "_on", on).putInt(k + "_h", hh).putInt(k + "_m", mm).apply();
        schedule(c, k); }

    /** request code ثابت لكل تذكير (يُلغي المنبّه القديم بدقّة). */
    static int code(String k) {
        // Request codes follow EV order, gospel 40 through duty 44, and 49 for unknown keys; post
        // adds 3000 for the notification id and 20 for the tap intent, so the ranges stay apart.
        for (int i = 0; i < EV.length; i++) if (EV[i][0].equals(k)) return i + 40;
        return 49; }

    static PendingIntent pi(Context c, String k) {
        Intent it = new Intent(c, RemindReceiver.class);
        // The per-key action and request code make each key's PendingIntent distinct, so the
        // cancel in schedule removes only that key's alarm.
        it.putExtra("k", k); it.setAction("rem." + k);
        return PendingIntent.getBroadcast(c, code(k), it,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)); }

    /** يجدول/يلغي منبّه تذكير واحد حسب حالته ودقّته. */
    static void schedule(Context c, String k) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancelling before any check means a disabled or unknown key is left with no stale alarm.
        am.cancel(pi(c, k));
        String[] e = ev(k); if (e == null || !on(c, k)) return;
        long t;
        if (k.equals("duty")) t = dutyNext(c);
        else {
            /* أقرب وقت (بعد الآن) لهذه الساعة؛ الأسبوعي يركّز على الأحد. */
            boolean weekly = e[4].equals("1");
            // Starts from today at the saved time and moves forward a day at a time until the time
            // is later than now and, for weekly keys, falls on a Sunday. Nine steps cover the
            // worst case: on a Sunday after the hour, seven additions reach the next Sunday.
            // Example: a daily 8:00 reminder checked at 9:15 lands on tomorrow at 8:00.
            java.util.Calendar d = java.util.Calendar.getInstance();
            d.set(java.util.Calendar.HOUR_OF_DAY, h(c, k));
            d.set(java.util.Calendar.MINUTE, m(c, k));
            d.set(java.util.Calendar.SECOND, 0); d.set(java.util.Calendar.MILLISECOND, 0);
            // A time less than a second ahead counts as passed, so rescheduling from the receiver
            // as an alarm fires does not pick the same occurrence again.
            long now = System.currentTimeMillis() + 1000;
            for (int i = 0; i < 9; i++) {
                if (d.getTimeInMillis() > now && (!weekly || d.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY)) break;
                d.add(java.util.Calendar.DAY_OF_YEAR, 1); }
            t = d.getTimeInMillis();
        }
        // From API 31, exact alarms need the exact-alarm permission; without it an inexact alarm
        // that is allowed while idle is used.
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        try {
            if (exact) {
                if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(c, k));
                else am.setExact(AlarmManager.RTC_WAKEUP, t, pi(c, k));
            } else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(c, k));
        } catch (Throwable x) {
            // If the preferred call throws, a plain RTC_WAKEUP alarm is tried; if that fails too,
            // the key is silently left unscheduled.
            try { am.set(AlarmManager.RTC_WAKEUP, t, pi(c, k)); } catch (Throwable y) {}
        }
    }

    /** إعادة جدولة كل التذكيرات. */
    static void all(Context c) { for (String[] e : EV) schedule(c, e[0]); }

    /** يبني الإشعار ويعرضه، والصوت المخصّص حسب التذكير. */
    static void post(Context c, String k) {
        String[] e = ev(k); if (e == null) return;
        // Duty is checked again at display time: off, already read today or outside the window
        // shows nothing.
        if (k.equals("duty") && (!on(c, k) || dutyDone(c) || !dutyWindow(c))) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String ch = "rem_" + k + "_v1";
        Uri snd = Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + e[1]);
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created once per key, and Android fixes a channel's sound after
            // creation, so a different sound needs a new channel id.
            if (nm.getNotificationChannel(ch) == null) {
                NotificationChannel ch2 = new NotificationChannel(ch, e[2], NotificationManager.IMPORTANCE_HIGH);
                ch2.setSound(snd, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                nm.createNotificationChannel(ch2);
            }
        }
        // A tap opens Main and clears any activities above it in an existing task.
        Intent open = new Intent(c, Main.class); open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int imm = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pi = PendingIntent.getActivity(c, code(k) + 20, open, PendingIntent.FLAG_UPDATE_CURRENT | imm);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, ch) : new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(e[2]).setContentText(e[3]).setContentIntent(pi).setAutoCancel(true);
        // Before API 26, sound and priority are set on the notification itself because there are
        // no channels.
        if (Build.VERSION.SDK_INT < 26) { b.setSound(snd); b.setPriority(Notification.PRIORITY_HIGH); }
        if (k.equals("duty")) {
            // RemindReceiver handles both broadcasts: read marks today done and stop turns duty
            // off; the fixed codes 941 and 942 keep them apart from the alarm intents.
            Intent rd = new Intent(c, RemindReceiver.class).setAction("rem.duty.read").putExtra("k", "duty");
            Intent st = new Intent(c, RemindReceiver.class).setAction("rem.duty.stop").putExtra("k", "duty");
            int im = PendingIntent.FLAG_UPDATE_CURRENT | imm;
            b.addAction(android.R.drawable.checkbox_on_background, "كملت القراية", PendingIntent.getBroadcast(c, 941, rd, im));
            b.addAction(android.R.drawable.ic_delete, "إيقاف المنبه", PendingIntent.getBroadcast(c, 942, st, im)); }
        // This is the same id that dutyMark and dutySet cancel, and a later post for the key
        // replaces the earlier notification.
        try { nm.notify(code(k) + 3000, b.build()); } catch (Throwable ignore) {} }

    /** حالة كل التذكيرات كـ JSON (للواجهة). */
    static String json(Context c) {
        // Builds an object in EV order, e.g. {"gospel":{"on":false,"h":8,"m":0},...}; the keys
        // come from EV, so nothing is escaped.
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < EV.length; i++) { String k = EV[i][0]; if (i > 0) sb.append(",");
            sb.append("\"").append(k).append("\":{\"on\":").append(on(c, k)).append(",\"h\":").append(h(c, k)).append(",\"m\":").append(m(c, k)).append("}"); }
        return sb.append("}").toString(); }
}
