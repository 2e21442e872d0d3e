/*
 * Shows a random verse and its reference from WData.all. It redraws on system updates, on resize,
 * and on its own NEXT broadcast, which the again button sends. Each redraw picks afresh, so
 * resizing also changes the verse. A play button appears only when the verse has an audio clip
 * that WData.hasClip finds.
 */
package com.valvilio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

// الودجت العشوائي: آية عشوائية مع مرجعها؛ زر "تاني" يجيب آية جديدة، وزر تشغيل لو للآية مقطع صوتي.
public class RandVerseWidget extends AppWidgetProvider {
    /**
     * Custom action the again button broadcasts back to this provider; onReceive matches it to
     * trigger a redraw.
     */
    static final String NEXT = "com.valvilio.app.RANDNEXT";
    /**
     * Returns an index from 0 to n-1 because Math.random stays below 1; for example, n=10 and 0.97
     * gives 9. n must be positive, which onUpdate ensures by checking that the list is not empty
     * first.
     */
    static int pick(int n) { return (int) (Math.random() * n); }

    // لما المستخدم يغيّر مقاس الإطار — إعادة رسم فورية
    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle newOptions) {
        onUpdate(c, mgr, new int[]{id});
    }

    @Override
    public void onReceive(Context c, Intent it) {
        // The superclass handles the standard widget actions, so system updates still reach
        // onUpdate; NEXT is handled here.
        super.onReceive(c, it);
        if (it != null && NEXT.equals(it.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            // Redraws every placed instance of this widget, not just the tapped one, so all of
            // them get a new random verse.
            onUpdate(c, mgr, mgr.getAppWidgetIds(new ComponentName(c, RandVerseWidget.class)));
        }
    }

    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        // The list is read once and shared by all instances in this pass; each instance still
        // draws its own random pick.
        List<WData.Row> all = WData.all(c);
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.wd_verse);
            v.setTextViewText(R.id.wd_t, c.getString(R.string.wd_rand_title));
            if (all.isEmpty()) {
                v.setTextViewText(R.id.wd_v, c.getString(R.string.wd_nodata));
                v.setTextViewText(R.id.wd_r, "");
                v.setViewVisibility(R.id.wd_play, View.GONE);
            } else {
                WData.Row r = all.get(pick(all.size()));
                v.setTextViewText(R.id.wd_v, WData.cut(r.v, 85));
                v.setTextViewText(R.id.wd_r, r.r);
                if (r.va != null && r.va.length() > 0 && WData.hasClip(c, r.va)) {
                    v.setViewVisibility(R.id.wd_play, View.VISIBLE);
                    // Request codes ending in 1 for play and 2 for again keep each widget's
                    // intents apart; for example, widget 5 uses 51 and 52.
                    v.setOnClickPendingIntent(R.id.wd_play, WU.play(c, id * 10 + 1, new String[]{r.va}, c.getString(R.string.wd_rand_title), id));
                    // حالة زر التشغيل
                    WU.state(c, v, id, R.id.wd_play, R.string.wd_play_verse);
                } else {
                    v.setViewVisibility(R.id.wd_play, View.GONE);
                }
            }
            // زر "تاني": broadcast للودجت نفسه يجيب آية جديدة
            PendingIntent nxt = PendingIntent.getBroadcast(c, id * 10 + 2,
                    new Intent(c, RandVerseWidget.class).setAction(NEXT), PendingIntent.FLAG_UPDATE_CURRENT);
            // The wd_open view is relabelled as the again button and sends NEXT rather than
            // opening the app.
            v.setOnClickPendingIntent(R.id.wd_open, nxt);
            v.setTextViewText(R.id.wd_open, c.getString(R.string.wd_again));
            mgr.updateAppWidget(id, v);
        }
    }
}
