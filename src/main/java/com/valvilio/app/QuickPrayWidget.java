/*
 * Fills each quick-prayer widget with a single line: the prayer title alone when WData.today
 * returns null, or the title plus today's prayer text cut to 55 characters, with a tap hint below;
 * both rows open the prayers page.
 */
package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

// مدخل سريع للصلاة: سطر بعنوان الصلاة ونصها المختصر، واللمس على أي سطر يفتح صفحة الصلوات.
public class QuickPrayWidget extends AppWidgetProvider {
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.wd_line);
            WData.Row r = WData.today(c);
            if (r == null) {
                v.setTextViewText(R.id.wd_v, c.getString(R.string.wd_qp_title));
                v.setTextViewText(R.id.wd_r, c.getString(R.string.wd_tap_open));
            } else {
                v.setTextViewText(R.id.wd_v, c.getString(R.string.wd_qp_title) + " · " + WData.cut(r.p, 55));
                v.setTextViewText(R.id.wd_r, c.getString(R.string.wd_tap_open));
            }
            // Both rows get a WU.open intent built from the same request code, derived from the
            // widget id so instances stay apart; for example, widget 7 uses 73.
            int req = id * 10 + 3;
            v.setOnClickPendingIntent(R.id.wd_v, WU.open(c, req, "prayers"));
            v.setOnClickPendingIntent(R.id.wd_r, WU.open(c, req, "prayers"));
            mgr.updateAppWidget(id, v);
        }
    }
}
