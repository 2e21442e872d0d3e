/*
 * Writes a fixed caption joined from two strings for each widget id. The caption line is wired to
 * WU.play with the single identifier "raw:hymn", and the second line to WU.open with "hymns".
 * Nothing here depends on the date or on data files.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class HymnWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_line);
            v.setTextViewText(R.id.wd_v, ctx.getString(R.string.wd_hymn_title)
                    + " · " + ctx.getString(R.string.wd_hymn_sub));
            v.setTextViewText(R.id.wd_r, "");
            // tap the hymn line -> play ; tap the footer -> open the hymns tab
            v.setOnClickPendingIntent(R.id.wd_v, WU.play(ctx, appId * 10 + 5,
                    new String[]{"raw:hymn"},
                    ctx.getString(R.string.wd_hymn_title), appId));
            v.setOnClickPendingIntent(R.id.wd_r, WU.open(ctx, appId * 10 + 6, "hymns"));
            mgr.updateAppWidget(appId, v);
        }
    }
}
