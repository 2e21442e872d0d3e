package com.valvilio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يُستدعيه الـ Alarm: يجدول التكرار التالي، ثم يعرض الإشعار بصوته. */
public class RemindReceiver extends BroadcastReceiver {
    /**
     * The two duty buttons carry their own actions and are handled before the key check. "Stop"
     * turns duty off but keeps its start hour. Rescheduling before the done check keeps the alarm
     * chain running.
     */
    @Override public void onReceive(Context c, Intent i) {
        if ("rem.duty.read".equals(i.getAction())) { Remind.dutyMark(c); return; }
        if ("rem.duty.stop".equals(i.getAction())) { Remind.dutySet(c, false, Remind.dutyStart(c)); return; }
        String k = i.getStringExtra("k"); if (k == null) return;
        if (!Remind.on(c, k)) return;     /* مُلغى — لا تعرض ولا تعيد الجدولة */
        Remind.schedule(c, k);            /* جدول التكرار التالي أولاً */
        if (k.equals("duty") && Remind.dutyDone(c)) return; /* إن قُرئت الوجبة لا تعِد إشعار اليوم */
        Remind.post(c, k);                /* ثم اعرض */
    }
}
