package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/** ويدجت الاختصارات — صفّ أيقونات؛ كل أيقونة تفتح التاب المقابل مباشرة. */
public class ShortcutsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager m, int[] ids) {
        /* التاب بترتيب الأيقونات: صلوات، آيات، أقوال، ألعاب، ترانيم، وجبة */
        String[] tab = { "prayers", "verses", "sayings", "games", "hymns", "meal" };
        int[] btn = { R.id.wd_s1, R.id.wd_s2, R.id.wd_s3, R.id.wd_s4, R.id.wd_s5, R.id.wd_s6 };
        for (int id : ids) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wd_short);
            rv.setTextViewText(R.id.wd_t, context.getString(R.string.wd_short_title));
            for (int i = 0; i < 6; i++) {
                // Codes are id*10+i, so widget 3 uses 30..35.
                rv.setOnClickPendingIntent(btn[i], WU.open(context, id * 10 + i, tab[i]));
            }
            m.updateAppWidget(id, rv);
        }
    }
}
