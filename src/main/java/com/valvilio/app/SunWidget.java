/*
 * Counts down to the Sunday 7 pm meeting and shows the remaining time in Arabic-Indic digits.
 * Between 7 and 9 pm on Sunday it shows a live message instead, and from 9 pm the count targets
 * the following Sunday.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Calendar;

/** ويدجت الأحد — يحسب لحد الأحد الجاي 7م بدقّة، ولو الاجتماع كمّل يبدأ العدّ للأحد اللي بعده. */
public class SunWidget extends AppWidgetProvider {

    static String ar(String s) {
        char[] z = "٠١٢٣٤٥٦٧٨٩".toCharArray(); StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (c >= '0' && c <= '9') c = z[c - '0']; sb.append(c); }
        return sb.toString(); }

    static String left(Context c) {
        Calendar n = Calendar.getInstance(); 
        Calendar d = (Calendar) n.clone(); d.set(Calendar.HOUR_OF_DAY, 19); d.set(Calendar.MINUTE, 0); d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
        int dow = n.get(Calendar.DAY_OF_WEEK), h = n.get(Calendar.HOUR_OF_DAY);
        if (dow == 1 && h >= 19 && h < 21) return "الاجتماع دلوقتي 🔴 لحد ٩ م"; /* الأحد */
        // DAY_OF_WEEK is 1 for Sunday, so add is the number of days until Sunday: Wednesday (4)
        // gives (1-4+7)%7 = 4, and Sunday after 9 pm is forced to 7.
        int add = (1 - dow + 7) % 7; if (add == 0 && h >= 21) add = 7; d.add(Calendar.DAY_OF_MONTH, add);
        long ms = d.getTimeInMillis() - n.getTimeInMillis(); if (ms < 0) ms += 7 * 86400000L;
        // All parts are truncated. Example: Friday 15:30 gives add 2, 51.5 hours, tot 51, days 2,
        // rh 3 and mins 30; the days branch then shows only days and hours.
        long tot = ms / 3600000L, mins = (ms % 3600000L) / 60000L, days = tot / 24, rh = tot % 24;
        /* النهارده قبل ٧: العدّ بالساعات */
        if (add == 0 && h < 19) {
            // Truncation makes the last partial hour 0, so at 18:30 the text reads that the
            // meeting is today at 7 pm.
            if (tot <= 0) return "الاجتماع النهارده ٧ م";
            return "الاجتماع النهارده بعد " + (tot == 1 ? "ساعة" : ar("" + tot) + " ساعات");
        }
        if (days >= 1) return "فاضل " + ar("" + days) + (days == 1 ? " يوم" : " أيام") + (rh > 0 ? " و" + ar("" + rh) + (rh == 1 ? " ساعة" : " ساعات") : "");
        // Under a day, hours are shown with a dual form for 2, plus minutes; under an hour, at
        // least 1 minute is shown.
        if (tot >= 1) return "فاضل " + ar("" + tot) + (tot == 1 ? " ساعة" : (tot == 2 ? " ساعتين" : " ساعات")) + (mins > 0 ? " و" + ar("" + mins) + " دقيقة" : "");
        return "فاضل " + ar("" + Math.max(1, mins)) + " دقيقة";
    }

    @Override public void onUpdate(Context context, AppWidgetManager m, int[] ids) {
        for (int id : ids) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wd_sun);
            rv.setTextViewText(R.id.wd_t, context.getString(R.string.wd_sun_title));
            // The text is fixed when the widget is updated, so it moves on only at the next
            // update.
            rv.setTextViewText(R.id.wd_v, left(context));
            // Both views use code id*10+1 and an empty tab.
            int rq = id * 10 + 1; rv.setOnClickPendingIntent(R.id.wd_t, WU.open(context, rq, "")); rv.setOnClickPendingIntent(R.id.wd_v, WU.open(context, rq, "")); m.updateAppWidget(id, rv);
        }
    }
}
