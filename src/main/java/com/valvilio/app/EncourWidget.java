/*
 * Shows one text line per day, chosen from a JSON array of strings read from a raw resource. The
 * list is built once per update call and keeps only non-empty entries. Every widget id gets the
 * same entry on a given day.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONArray;

public class EncourWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        String[] list = new String[0];
        // Any parse or read failure is swallowed, and list stays the zero-length array, so the
        // title string is shown instead.
        try {
            JSONArray a = new JSONArray(WData.json(ctx, R.raw.wd_enc));
            java.util.ArrayList<String> tmp = new java.util.ArrayList<String>();
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i);
                if (s != null && s.length() > 0) tmp.add(s);
            }
            list = tmp.toArray(new String[0]);
        } catch (Throwable ignored) {}

        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_line);
            String text;
            if (list.length == 0) {
                text = ctx.getString(R.string.wd_enc_title);
            } else {
                // DAY_OF_YEAR starts at 1, so with 10 entries day 1 picks index 1 and day 10 picks
                // index 0; the cycle restarts each new year.
                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                text = WData.cut(list[day % list.length], 95);
            }
            v.setTextViewText(R.id.wd_v, text);
            v.setTextViewText(R.id.wd_r, "");
            v.setOnClickPendingIntent(R.id.wd_v, WU.open(ctx, appId * 10 + 4, "meal"));
            mgr.updateAppWidget(appId, v);
        }
    }
}
