/*
 * Cycles through every row from WData.all, choosing one by the hour of the year, so all widget ids
 * show the same verse during a given hour. The card has the title, the verse through WData.cut
 * with 85, and the reference. A play button is shown only when the row's clip passes
 * WData.hasClip. Rows are loaded once per update call, not once per id.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class HourVerseWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        List<WData.Row> rows = WData.all(ctx);
        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_verse);
            v.setTextViewText(R.id.wd_t, ctx.getString(R.string.wd_hour_title));

            // An empty list is handled first, because the modulo below would otherwise divide by
            // zero.
            if (rows.isEmpty()) {
                v.setTextViewText(R.id.wd_v, ctx.getString(R.string.wd_nodata));
                v.setTextViewText(R.id.wd_r, "");
                v.setViewVisibility(R.id.wd_play, View.GONE);
            } else {
                Calendar now = GregorianCalendar.getInstance();
                // This is hours elapsed since the start of the year, modulo the row count: on day
                // 2 at 13:00 with 100 rows, (1*24+13)%100 = 37. The row shown changes only when
                // onUpdate runs again.
                int idx = ((now.get(Calendar.DAY_OF_YEAR) - 1) * 24
                        + now.get(Calendar.HOUR_OF_DAY)) % rows.size();
                WData.Row row = rows.get(idx);
                v.setTextViewText(R.id.wd_v, WData.cut(row.v, 85));
                v.setTextViewText(R.id.wd_r, row.r);
                if (row.va != null && row.va.length() > 0
                        && WData.hasClip(ctx, row.va)) {
                    v.setViewVisibility(R.id.wd_play, View.VISIBLE);
                    // Offsets 1 and 2 give play and open separate request codes for each appId.
                    v.setOnClickPendingIntent(R.id.wd_play, WU.play(ctx, appId * 10 + 1,
                            new String[]{row.va},
                            ctx.getString(R.string.wd_hour_title), appId));
                    WU.state(ctx, v, appId, R.id.wd_play, R.string.wd_play_verse);
                } else {
                    v.setViewVisibility(R.id.wd_play, View.GONE);
                }
            }
            v.setOnClickPendingIntent(R.id.wd_open, WU.open(ctx, appId * 10 + 2, "meal"));
            mgr.updateAppWidget(appId, v);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int appId, Bundle o) {
        onUpdate(ctx, mgr, new int[]{appId});
    }
}
