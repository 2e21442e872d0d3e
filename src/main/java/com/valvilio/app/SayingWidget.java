/*
 * Renders today's saying into each widget, choosing a taller layout with a title when the widget
 * is at least 120 dp high. The text comes from WData.today. A play button appears only when at
 * least one of the row's clips passes WData.hasClip, and the open area leads to the sayings tab.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

/** ويدجت قولة النهارده. */
public class SayingWidget extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager m, int id, Bundle opts) {
        // On a resize only that widget is re-rendered, so its layout follows the new height.
        onUpdate(context, m, new int[]{ id });
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager m, int[] ids) {
        for (int id : ids) {
            int hDp = 0;
            // If the options can't be read, the height stays 0 and the small layout is used.
            try { hDp = m.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0); } catch (Throwable e) {}
            boolean big = hDp >= 120;
            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    big ? R.layout.wd_saying_big : R.layout.wd_saying);
            if (big) rv.setTextViewText(R.id.wd_t, context.getString(R.string.wd_saying_title));

            // A null row shows the no-data text and hides the play button.
            WData.Row r = WData.today(context);
            if (r == null) {
                rv.setTextViewText(R.id.wd_v, context.getString(R.string.wd_nodata));
                rv.setViewVisibility(R.id.wd_play, View.GONE);
            } else {
                // A non-empty r.sp is put before r.s with a colon, and the result goes to
                // WData.cut with a limit of 95.
                String txt = (r.sp != null && r.sp.length() > 0 ? r.sp + ": " : "") + r.s;
                rv.setTextViewText(R.id.wd_v, WData.cut(txt, 95));
                /* بنجمع المقاطع الصوتية المحفوظة على الجهاز */
                ArrayList<String> avail = new ArrayList<String>();
                for (int i = 0; i < r.sa.size(); i++) {
                    String t = r.sa.get(i);
                    if (WData.hasClip(context, t)) avail.add(t);
                }
                if (avail.size() == 0) {
                    rv.setViewVisibility(R.id.wd_play, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.wd_play, View.VISIBLE);
                    // Request codes id*10+5 here and id*10+6 below give each widget its own play
                    // and open intents.
                    rv.setOnClickPendingIntent(R.id.wd_play,
                            WU.play(context, id * 10 + 5,
                                    avail.toArray(new String[avail.size()]),
                                    context.getString(R.string.wd_saying_title), id));
                    WU.state(context, rv, id, R.id.wd_play, R.string.wd_play_saying);
                }
            }
            rv.setOnClickPendingIntent(R.id.wd_open, WU.open(context, id * 10 + 6, "sayings"));
            m.updateAppWidget(id, rv);
        }
    }
}
