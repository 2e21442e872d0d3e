/*
 * Shows a prayer streak and today's count, read from a JSON string stored under "j" in the "wdst"
 * preferences. The two lines are built once and applied to every widget id, and tapping either
 * line opens the meal tab.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** ويدجت سلسلة النهارده — قراءة من حالة الصلاة المحفوظة. */
public class StreakWidget extends AppWidgetProvider {

    /** يحوّل أرقام ASCII إلى العربية داخل نص الويدجت. */
    static String ar(String s) {
        // Each ASCII digit maps to the Arabic-Indic digit at the same index and other characters
        // pass through, so "12 x" becomes "١٢ x".
        char[] z = "٠١٢٣٤٥٦٧٨٩".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') c = z[c - '0'];
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager m, int[] ids) {
        String line1 = context.getString(R.string.wd_no_state), line2 = "";
        try {
            SharedPreferences sp = context.getSharedPreferences("wdst", Context.MODE_PRIVATE);
            String js = sp.getString("j", "");
            // Empty or unparsable JSON leaves the no-state line and an empty second line; missing
            // fields count as 0.
            if (js.length() > 0) {
                JSONObject o = new JSONObject(js);
                int streak = o.optInt("streak", 0), today = o.optInt("today", 0);
                // Only a streak of exactly 1 gets the singular wording.
                line1 = "🔥 " + ar("" + streak) + (streak == 1 ? " يوم ورا بعض" : " أيام ورا بعض");
                line2 = (today > 0 ? "صلّيت النهارده " + ar("" + today) : "لسه ماصلّيتش النهارده")
                        + " · افتح البرنامج";
            }
        } catch (Throwable e) {}
        for (int id : ids) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wd_line);
            rv.setTextViewText(R.id.wd_v, line1);
            rv.setTextViewText(R.id.wd_r, line2);
            // Both lines share the code id*10+8 and the same tab, so they carry the same intent.
            int rq = id * 10 + 8;
            rv.setOnClickPendingIntent(R.id.wd_v, WU.open(context, rq, "meal"));
            rv.setOnClickPendingIntent(R.id.wd_r, WU.open(context, rq, "meal"));
            m.updateAppWidget(id, rv);
        }
    }
}
