/*
 * Builds the card's five text fields per widget id from WData.today and assembles an ordered clip
 * list for one play button. Every candidate, including the one from WData.pClip, goes through
 * WData.hasClip, so a clip that fails the check is left out while the rest still play. If none
 * remain, the button is hidden.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/** Today's prayer, verse, reference and speech line in one card.
 *  Play queues the available prayer, verse and extra clips back-to-back. */
public class MealWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_meal);
            WData.Row row = WData.today(ctx);
            // A null row sets every text field, leaving only the title and the no-data text, and
            // hides play.
            if (row == null) {
                v.setTextViewText(R.id.wd_t, ctx.getString(R.string.wd_meal_title));
                v.setTextViewText(R.id.wd_p, ctx.getString(R.string.wd_nodata));
                v.setTextViewText(R.id.wd_v, "");
                v.setTextViewText(R.id.wd_r, "");
                v.setTextViewText(R.id.wd_s, "");
                v.setViewVisibility(R.id.wd_play, View.GONE);
            } else {
                v.setTextViewText(R.id.wd_t, ctx.getString(R.string.wd_meal_title));
                v.setTextViewText(R.id.wd_p, WData.cut(row.p, 90));
                v.setTextViewText(R.id.wd_v, WData.cut(row.v, 90));
                v.setTextViewText(R.id.wd_r, row.r);
                // The sp value plus ": " prefixes s only when sp is non-empty: sp "A" with s "B"
                // gives "A: B", while a null or empty sp gives just "B". The result goes through
                // WData.cut with 80.
                v.setTextViewText(R.id.wd_s, WData.cut(
                        (row.sp != null && row.sp.length() > 0 ? row.sp + ": " : "")
                                + row.s, 80));
                // prayer first, then the verse, then the remaining clips
                java.util.ArrayList<String> clips = new java.util.ArrayList<String>();
                String p = WData.pClip(row);
                if (WData.hasClip(ctx, p)) clips.add(p);
                // The verse clip must be non-null and non-empty before hasClip is asked about it.
                if (row.va != null && row.va.length() > 0
                        && WData.hasClip(ctx, row.va)) clips.add(row.va);
                // Each entry of row.sa is tested on its own, keeping list order; for sa [x, y, z]
                // with y failing, x and z are queued.
                for (int i = 0; i < row.sa.size(); i++)
                    if (WData.hasClip(ctx, row.sa.get(i))) clips.add(row.sa.get(i));
                // With no passing clips, the button is hidden rather than given an empty array.
                if (clips.size() == 0) {
                    v.setViewVisibility(R.id.wd_play, View.GONE);
                } else {
                    v.setViewVisibility(R.id.wd_play, View.VISIBLE);
                    // Offsets 7 and 8 separate play and open for each appId, e.g. 27 and 28 for
                    // appId 2.
                    v.setOnClickPendingIntent(R.id.wd_play, WU.play(ctx, appId * 10 + 7,
                            clips.toArray(new String[0]),
                            ctx.getString(R.string.wd_meal_title), appId));
                    WU.state(ctx, v, appId, R.id.wd_play, R.string.wd_play_meal);
                }
            }
            v.setOnClickPendingIntent(R.id.wd_open, WU.open(ctx, appId * 10 + 8, "meal"));
            mgr.updateAppWidget(appId, v);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int appId, Bundle o) {
        onUpdate(ctx, mgr, new int[]{appId});
    }
}
