/*
 * Builds each placed widget from a raw JSON array by finding the entry whose "k" equals today's
 * day/month key from WData.todayKey. It shows that entry's "t" text, shortened to 110 characters,
 * and its "c" text below it. If no entry matches or parsing fails, a string resource stands in for
 * the title and the second line stays empty.
 */
package com.valvilio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynaxWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager am, int[] ids) {
        String key = WData.todayKey();
        String title = "", ref = "";
        try {
            JSONArray a = new JSONArray(WData.json(ctx, R.raw.wd_sx));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (key.equals(o.optString("k"))) {
                    title = o.optString("t");
                    ref = o.optString("c");
                    break;
                }
            }
        } catch (Throwable e) {}
        for (int id : ids) {
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.wd_line);
            if (title.length() == 0) {
                rv.setTextViewText(R.id.wd_v, ctx.getString(R.string.wd_sx_title));
            } else {
                rv.setTextViewText(R.id.wd_v, WData.cut(title, 110));
            }
            rv.setTextViewText(R.id.wd_r, ref);
            // The request code id*10+7 keeps each widget's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not merge them; widget 3 gets 37.
            PendingIntent pi = WU.open(ctx, id * 10 + 7, "");
            rv.setOnClickPendingIntent(R.id.wd_v, pi);
            rv.setOnClickPendingIntent(R.id.wd_r, pi);
            am.updateAppWidget(id, rv);
        }
    }
}
