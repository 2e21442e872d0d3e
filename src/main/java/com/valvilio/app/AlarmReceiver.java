package com.valvilio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/** يشتغل في ميعاد المنبّه: يجدوِل الميعاد الجاي، ويشغّل الصوت (وكارت الإشعار
 *  حواليه) ثم يقفل بعد ما يخلص. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // When the alarm is off, nothing is rescheduled, which ends the daily chain.
        if (!Alarm.enabled(c)) return;
        // Scheduling first means tomorrow's alarm is set even if playback or the card throws.
        Alarm.schedule(c); // أول حاجة تجدوِل الميعاد الجاي
        final PendingResult pr = goAsync();
        // end can be reached from completion, error, fire()'s failure path and the timeout. The
        // flag makes sure finish() is called only once.
        final boolean[] fin = {false};
        final Runnable end = new Runnable() { public void run() {
            synchronized (fin) { if (!fin[0]) { fin[0] = true; try { pr.finish(); } catch (Throwable ig) {} } }
        }};
        try {
            ((PowerManager) c.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "valvilio:alarm").acquire(15000);
        } catch (Throwable ignored) {}
        Alarm.fire(c, end);
        // صمّام أمان: نوقف الصوت ونقفل البرودكاست بعد ٩٫٣ ثانية مهما حصل
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
            // This runs even if playback never started, so the broadcast always finishes.
            Alarm.stopPlay(); end.run(); }}, 9300);
    }
}
