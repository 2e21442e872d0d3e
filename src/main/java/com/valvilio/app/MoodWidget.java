/*
 * Builds four labeled buttons per widget id from three parallel arrays indexed 0 to 3: view id,
 * label string and key. Button i gets the argument "feel:" plus keys[i] and request code
 * appId*10+i, so appId 2 uses 20 to 23.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class MoodWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        String[] keys = {"fear", "anx", "sad", "lone"};
        int[] btns = {R.id.wd_m1, R.id.wd_m2, R.id.wd_m3, R.id.wd_m4};
        int[] names = {R.string.wd_mood_1, R.string.wd_mood_2, R.string.wd_mood_3, R.string.wd_mood_4};
        for (int appId : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wd_mood);
            v.setTextViewText(R.id.wd_t, ctx.getString(R.string.wd_mood_title));
            for (int i = 0; i < 4; i++) {
                v.setTextViewText(btns[i], ctx.getString(names[i]));
                // each button opens the app with its own mood key
                v.setOnClickPendingIntent(btns[i], WU.open(ctx, appId * 10 + i,
                        "feel:" + keys[i]));
            }
            mgr.updateAppWidget(appId, v);
        }
    }
}
