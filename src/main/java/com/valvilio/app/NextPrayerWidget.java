/*
 * Works out which slot of a fixed seven-slot daily schedule comes next and how long remains, then
 * writes the slot name and an Arabic countdown to every widget id. HR holds each slot's hour and
 * NM its name at the same index. The time is read once per update call.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Calendar;

public class NextPrayerWidget extends AppWidgetProvider {

    static final String[] NM = {"صلاة باكر", "صلاة الساعة الثالثة", "صلاة الساعة السادسة",
            "صلاة الساعة التاسعة", "صلاة الغروب", "صلاة النوم", "صلاة نصف الليل"};
    static final int[] HR = {6, 9, 12, 15, 18, 21, 0};

    /**
     * Maps ASCII digits to Arabic-Indic digits (U+0660 plus the value) and leaves all other
     * characters as they are, so "45" becomes "٤٥".
     */
    static String ar(String s) {
        char[] d = {'\u0660','\u0661','\u0662','\u0663','\u0664','\u0665','\u0666','\u0667','\u0668','\u0669'};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') c = d[c - '0'];
            sb.append(c);
        }
        return sb.toString();
    }

    static int mins(int h) { return h * 60; }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        Calendar c = Calendar.getInstance();
        // Minutes since midnight, from 0 to 1439.
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int idx = -1, best = 9999;
        for (int i = 0; i < HR.length; i++) {
            int d = mins(HR[i]) - now;
            // A slot at or before now counts as tomorrow, so d is in 1..1440. At 06:00 the hour-6
            // slot gets 1440 and the hour-9 slot wins with 180; at 23:30 the hour-0 slot gives
            // -1410+1440 = 30.
            if (d <= 0) d += 1440;
            // The first slot always beats 9999, so idx ends in 0..6, and strict < keeps the
            // earlier index on a tie.
            if (d < best) { best = d; idx = i; }
        }
        // For example, best 90 gives h 1 and m 30; the hour word has singular, dual and plural
        // forms, and " و" joins the parts only when both are non-zero.
        int h = best / 60, m = best % 60;
        String rem = (h > 0 ? ar("" + h)
                + (h == 1 ? " ساعة" : h == 2 ? " ساعتين" : " ساعات") : "")
                + (h > 0 && m > 0 ? " و" : "")
                + (m > 0 ? ar("" + m) + " دقيقة" : "");
        if (rem.length() == 0) rem = "دلوقتي";
        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_line);
            v.setTextViewText(R.id.wd_v, ctx.getString(R.string.wd_next_title) + ": " + NM[idx]);
            v.setTextViewText(R.id.wd_r, "فاضل " + rem);
            int rc = appId * 10 + 9;
            v.setOnClickPendingIntent(R.id.wd_v, WU.open(ctx, rc, ""));
            v.setOnClickPendingIntent(R.id.wd_r, WU.open(ctx, rc, ""));
            mgr.updateAppWidget(appId, v);
        }
    }
}
