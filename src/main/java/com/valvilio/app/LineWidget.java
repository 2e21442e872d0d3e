/*
 * Shows today's row as two lines, the verse through WData.cut with 110 and the reference, with no
 * play control. A null row from WData.today gives the no-data text.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public class LineWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_line);
            WData.Row row = WData.today(ctx);
            if (row == null) {
                v.setTextViewText(R.id.wd_v, ctx.getString(R.string.wd_nodata));
                v.setTextViewText(R.id.wd_r, "");
            } else {
                // two text lines only — taps open the app without playing audio
                v.setTextViewText(R.id.wd_v, WData.cut(row.v, 110));
                v.setTextViewText(R.id.wd_r, row.r);
            }
            // Both lines get the same request code appId*10+9 and the argument "meal".
            v.setOnClickPendingIntent(R.id.wd_v, WU.open(ctx, appId * 10 + 9, "meal"));
            v.setOnClickPendingIntent(R.id.wd_r, WU.open(ctx, appId * 10 + 9, "meal"));
            mgr.updateAppWidget(appId, v);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int appId, Bundle o) {
        onUpdate(ctx, mgr, new int[]{appId});
    }
}
