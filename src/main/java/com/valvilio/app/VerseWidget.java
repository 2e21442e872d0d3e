/*
 * Renders the daily verse widget from WData.today, picking the larger layout when the host reports
 * a minimum height of 150 or more. A play button appears only when the day's "va" clip exists as
 * an asset. Tapping it starts WPlay, and WU.state styles the button by whether this widget is in
 * the playing set. A resize rebuilds only the affected widget through the same onUpdate path.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public class VerseWidget extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager am, int id, Bundle opts) {
        onUpdate(ctx, am, new int[]{id});
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager am, int[] ids) {
        for (int id : ids) {
            int h = 0;
            // The options may lack the height or the call may throw; h then stays 0 and the small
            // layout is used.
            try { h = am.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0); } catch (Throwable t) {}
            int layout = h >= 150 ? R.layout.wd_verse_big : R.layout.wd_verse;
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), layout);
            WData.Row r = WData.today(ctx);
            if (r == null) {
                rv.setTextViewText(R.id.wd_t, ctx.getString(R.string.wd_verse_title));
                rv.setTextViewText(R.id.wd_v, ctx.getString(R.string.wd_nodata));
                rv.setTextViewText(R.id.wd_r, "");
            } else {
                rv.setTextViewText(R.id.wd_t, ctx.getString(R.string.wd_verse_title));
                rv.setTextViewText(R.id.wd_v, WData.cut(r.v, 85));
                rv.setTextViewText(R.id.wd_r, r.r);
                String clip = (r.va != null && r.va.length() > 0 && WData.hasClip(ctx, r.va)) ? r.va : null;
                String[] clips = clip == null ? null : new String[]{clip};
                if (clips == null) {
                    rv.setViewVisibility(R.id.wd_play, android.view.View.GONE);
                } else {
                    // The request codes id*10+1 here and id*10+2 below keep the play and open
                    // intents distinct per widget; widget 4 gets 41 and 42.
                    rv.setOnClickPendingIntent(R.id.wd_play, WU.play(ctx, id * 10 + 1, clips, ctx.getString(R.string.wd_verse_title), id));
                }
                WU.state(ctx, rv, id, R.id.wd_play, R.string.wd_play_verse);
            }
            rv.setOnClickPendingIntent(R.id.wd_open, WU.open(ctx, id * 10 + 2, "meal"));
            am.updateAppWidget(id, rv);
        }
    }
}
