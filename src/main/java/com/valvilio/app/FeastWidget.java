/*
 * Finds the nearest feast on or after today and shows its name on one line and its c value below.
 * It loads two raw JSON arrays keyed by "k": an ordered day list and a feast list. It finds
 * today's position using WData.todayKey, then scans forward with wraparound until a day matches a
 * feast. The result is computed once and written to every widget id.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeastWidget extends AppWidgetProvider {

    /**
     * Replaces each ASCII digit with the Arabic-Indic digit of the same value (U+0660 plus the
     * digit) and copies every other character unchanged, so "12" becomes "١٢".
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

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        String name = ctx.getString(R.string.wd_feast_title);
        String coptic = "";
        try {
            JSONArray order = new JSONArray(WData.json(ctx, R.raw.wd_sx));
            JSONArray feasts = new JSONArray(WData.json(ctx, R.raw.wd_feast));
            String todayK = WData.todayKey();
            // If today's key is missing from the order list, the scan starts from index 0 rather
            // than failing.
            int todayIdx = 0;
            for (int i = 0; i < order.length(); i++) {
                if (todayK.equals(order.getJSONObject(i).optString("k"))) { todayIdx = i; break; }
            }
            // Walk forward from today (wrapping around the list) and take the
            // nearest day that has a feast.
            boolean found = false;
            // The loop makes at most one pass; step 0 is today itself, and the index wraps, so
            // todayIdx 364 with step 3 in a 366-entry list lands on (364+3)%366 = 1.
            for (int step = 0; step < order.length() && !found; step++) {
                String k = order.getJSONObject((todayIdx + step) % order.length())
                        .optString("k");
                // For each day, the first feast with an equal key wins, and the inner break plus
                // found stop both loops.
                for (int i = 0; i < feasts.length(); i++) {
                    JSONObject f = feasts.getJSONObject(i);
                    if (k.equals(f.optString("k"))) {
                        name = f.optString("n");
                        // A later feast gets a countdown prefix, with the step in Arabic-Indic
                        // digits and " يوم" for one day or " أيام" otherwise. A feast on today
                        // instead puts the "النهارده" marker before its c value.
                        if (step != 0) {
                            name = "فاضل " + ar("" + step)
                                    + (step == 1 ? " يوم" : " أيام") + " على " + name;
                            coptic = f.optString("c");
                        } else {
                            coptic = "النهارده · " + f.optString("c");
                        }
                        found = true;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}
        // If parsing fails before any match, the title string and an empty second line are shown.
        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_line);
            v.setTextViewText(R.id.wd_v, WData.cut(name, 110));
            v.setTextViewText(R.id.wd_r, coptic);
            // Both lines get identical request codes and arguments.
            int rc = appId * 10 + 9;
            v.setOnClickPendingIntent(R.id.wd_v, WU.open(ctx, rc, ""));
            v.setOnClickPendingIntent(R.id.wd_r, WU.open(ctx, rc, ""));
            mgr.updateAppWidget(appId, v);
        }
    }
}
