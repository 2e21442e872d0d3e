/*
 * Builds a home-screen widget for every given widget id: a title, three clip buttons and a button
 * that opens the app. bind() wires each clip button using clips(), which gathers the distinct
 * playable clip names of one kind from WData.all(). Type 0 takes WData.pClip for each row, type 1
 * takes every entry of row.sa, and type 2 takes row.va. A button with clips gets a WU.play
 * PendingIntent and WU.state styling; a button without any opens the app at "meal" instead.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** ويدجت: صلوات / أقوال / آيات، كل زرار بيشغّل صوتياته، وزرار بيفتح التطبيق. */
public class AllWidget extends AppWidgetProvider {
    /**
     * A resize or options change rebuilds only that widget through the normal update path.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager am, int id, Bundle o) {
        onUpdate(c, am, new int[]{id});
    }

    @Override public void onUpdate(Context c, AppWidgetManager am, int[] ids) {
        for (int id : ids) {
            RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.wd_all);
            rv.setTextViewText(R.id.wd_t, c.getString(R.string.wd_all_title));
            bind(c, rv, id, 1, R.id.wd_a1, 0, R.string.wd_all_prayers, R.string.wd_all_p_prayers);
            bind(c, rv, id, 2, R.id.wd_a2, 1, R.string.wd_all_sayings, R.string.wd_all_p_sayings);
            bind(c, rv, id, 3, R.id.wd_a3, 2, R.string.wd_all_verses, R.string.wd_all_p_verses);
            // Request codes are id * 10 plus a slot. For example, widget 42 gets 421, 422 and 423
            // for the clip buttons and 429 here, so the PendingIntents within one widget stay
            // distinct.
            rv.setOnClickPendingIntent(R.id.wd_open, WU.open(c, id * 10 + 9, "meal"));
            am.updateAppWidget(id, rv);
        }
    }

    /** زرار واحد — لو مفيهوش صوتيات بيفتح التطبيق؛ لو فيه بيشغّل قايمة الصوتيات. */
    void bind(Context c, RemoteViews rv, int id, int slot, int btn, int type, int title, int prompt) {
        String[] clips = clips(c, type);
        // With no playable clip the button shows the empty label, switches to the secondary
        // background and title colour, and opens the app instead of playing.
        if (clips == null || clips.length == 0) {
            rv.setTextViewText(btn, c.getString(R.string.wd_all_empty));
            rv.setInt(btn, "setBackgroundResource", R.drawable.wd_btn2);
            rv.setTextColor(btn, c.getResources().getColor(R.color.wd_title));
            rv.setOnClickPendingIntent(btn, WU.open(c, id * 10 + slot, "meal"));
            return;
        }
        int code = id * 10 + slot;
        // The same code is used as the request code and is also passed to WU.play and WU.state, so
        // both refer to this one button.
        rv.setOnClickPendingIntent(btn, WU.play(c, code, clips, c.getString(prompt), code));
        WU.state(c, rv, code, btn, title);
    }

    static String[] clips(Context c, int type) {
        ArrayList<String> out = new ArrayList<String>();
        // seen keeps only the first appearance of each name, in order; for example, rows naming a,
        // b, a yield [a, b], and names that WData.hasClip rejects are left out.
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        List<WData.Row> rows = WData.all(c);
        for (int r = 0; r < rows.size(); r++) {
            WData.Row row = rows.get(r);
            if (row == null) continue;
            if (type == 0) {
                String clip = WData.pClip(row);
                if (clip != null && clip.length() > 0 && !seen.contains(clip) && WData.hasClip(c, clip)) {
                    seen.add(clip);
                    out.add(clip);
                }
            } else if (type == 1) {
                for (int t = 0; t < row.sa.size(); t++) {
                    String clip = row.sa.get(t);
                    if (clip != null && clip.length() > 0 && !seen.contains(clip) && WData.hasClip(c, clip)) {
                        seen.add(clip);
                        out.add(clip);
                    }
                }
            } else {
                String clip = row.va;
                if (clip != null && clip.length() > 0 && !seen.contains(clip) && WData.hasClip(c, clip)) {
                    seen.add(clip);
                    out.add(clip);
                }
            }
        }
        // The result is an empty array, never null, when no row gives a playable clip.
        return out.toArray(new String[0]);
    }
}
