/*
 * Draws one verse card per widget id from the row that WData.today returns: a fixed title, the
 * verse text passed through WData.cut with 85, its reference, and a play button. The play button
 * appears only when the row names a clip that WData.hasClip accepts. The row is looked up once per
 * id inside the loop, and each finished view set is pushed with updateAppWidget.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

public class ClearVerseWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_verse_clear);
            v.setTextViewText(R.id.wd_t, ctx.getString(R.string.wd_clear_title));

            WData.Row row = WData.today(ctx);
            // A null row shows the no-data string, sets the reference to an empty string rather
            // than the layout's default, and hides the play button.
            if (row == null) {
                v.setTextViewText(R.id.wd_v, ctx.getString(R.string.wd_nodata));
                v.setTextViewText(R.id.wd_r, "");
                v.setViewVisibility(R.id.wd_play, View.GONE);
            } else {
                v.setTextViewText(R.id.wd_v, WData.cut(row.v, 85));
                v.setTextViewText(R.id.wd_r, row.r);
                if (row.va != null && row.va.length() > 0
                        && WData.hasClip(ctx, row.va)) {
                    v.setViewVisibility(R.id.wd_play, View.VISIBLE);
                    // Request codes are appId*10 plus a per-button offset, so every instance and
                    // button gets its own PendingIntent; for appId 4, play uses 41 and open uses
                    // 42.
                    v.setOnClickPendingIntent(R.id.wd_play, WU.play(ctx, appId * 10 + 1,
                            new String[]{row.va},
                            ctx.getString(R.string.wd_clear_title), appId));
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
