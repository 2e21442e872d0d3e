/*
 * Shared helpers for the widgets. They build the PendingIntents that play audio in WPlay or open
 * Main on a given tab, style a play button from the static set of playing widget ids, and redraw
 * every placed widget of each listed provider. WPlay fills and clears that set and then calls
 * updAll, so each widget's onUpdate can call state and show either a stop or a play button.
 */
package com.valvilio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.HashSet;

class WU {
    /**
     * Ids of the widgets whose audio is playing; the set lives only in memory, so a new process
     * starts with it empty.
     */
    static HashSet<Integer> playing = new HashSet<Integer>();

    /**
     * Callers pass a distinct request code per widget. With FLAG_UPDATE_CURRENT, two calls with
     * the same code would share one PendingIntent, and the later call's extras would replace the
     * earlier ones.
     */
    static PendingIntent play(Context ctx, int rc, String[] clips, String title, int wid) {
        Intent i = new Intent(ctx, WPlay.class);
        i.putExtra("clips", clips);
        i.putExtra("title", title);
        i.putExtra("wid", wid);
        return PendingIntent.getService(ctx, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The tab goes in the "go" extra. CLEAR_TOP with NEW_TASK clears the activities above an
     * existing Main instead of stacking a new copy on top.
     */
    static PendingIntent open(Context ctx, int rc, String tab) {
        Intent i = new Intent(ctx, Main.class);
        i.putExtra("go", tab);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void state(Context ctx, RemoteViews rv, int wid, int viewId, int playStr) {
        boolean on = playing.contains(wid);
        // While playing, the button shows the stop string on the stop background with white text;
        // otherwise it shows playStr on the normal background, with wd_bg as the text colour.
        rv.setTextViewText(viewId, ctx.getString(on ? R.string.wd_stop : playStr));
        rv.setInt(viewId, "setBackgroundResource", on ? R.drawable.wd_stop : R.drawable.wd_btn);
        rv.setTextColor(viewId, on ? 0xFFFFFFFF : ctx.getResources().getColor(R.color.wd_bg));
    }

    static void updAll(Context ctx) {
        try {
            AppWidgetManager am = AppWidgetManager.getInstance(ctx);
            int[] ids = am.getAppWidgetIds(new ComponentName(ctx, VerseWidget.class));
            // Each provider is created directly and its onUpdate is called on the caller's thread
            // with all its ids, without a broadcast; providers with no placed widgets are skipped.
            if (ids != null && ids.length > 0) (new VerseWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class));
            if (ids != null && ids.length > 0) (new PrayerWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, SayingWidget.class));
            if (ids != null && ids.length > 0) (new SayingWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, ShortcutsWidget.class));
            if (ids != null && ids.length > 0) (new ShortcutsWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, MealWidget.class));
            if (ids != null && ids.length > 0) (new MealWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, LineWidget.class));
            if (ids != null && ids.length > 0) (new LineWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, SunWidget.class));
            if (ids != null && ids.length > 0) (new SunWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, HourVerseWidget.class));
            if (ids != null && ids.length > 0) (new HourVerseWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, RandVerseWidget.class));
            if (ids != null && ids.length > 0) (new RandVerseWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, QuickPrayWidget.class));
            if (ids != null && ids.length > 0) (new QuickPrayWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, EncourWidget.class));
            if (ids != null && ids.length > 0) (new EncourWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, ClearVerseWidget.class));
            if (ids != null && ids.length > 0) (new ClearVerseWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, HymnWidget.class));
            if (ids != null && ids.length > 0) (new HymnWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, SynaxWidget.class));
            if (ids != null && ids.length > 0) (new SynaxWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, StreakWidget.class));
            if (ids != null && ids.length > 0) (new StreakWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, NextPrayerWidget.class));
            if (ids != null && ids.length > 0) (new NextPrayerWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, FeastWidget.class));
            if (ids != null && ids.length > 0) (new FeastWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, MoodWidget.class));
            if (ids != null && ids.length > 0) (new MoodWidget()).onUpdate(ctx, am, ids);
            ids = am.getAppWidgetIds(new ComponentName(ctx, AllWidget.class));
            // A single catch wraps every provider, so an exception in one skips all the providers
            // after it.
            if (ids != null && ids.length > 0) (new AllWidget()).onUpdate(ctx, am, ids);
        } catch (Throwable t) {}
    }
}
