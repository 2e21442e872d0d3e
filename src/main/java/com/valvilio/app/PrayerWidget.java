package com.valvilio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

// ودجت صلاة اليوم: نص مختصر + زر تشغيل لو للصلاة مقطع صوتي، وزر يفتح صفحة الصلوات.
public class PrayerWidget extends AppWidgetProvider {
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            int hDp = 0;
            // Missing options or any failure leave hDp at 0, which selects the compact layout.
            try { hDp = mgr.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0); } catch (Throwable ig) {}
            // 120 dp minimum height is the switch point; exactly 120 already gets the big layout.
            boolean big = hDp >= 120;   // ارتفاع كبير → التصميم الكبير بعنوان؛ غير كده التصميم المختصر
            RemoteViews v = new RemoteViews(c.getPackageName(),
                    big ? R.layout.wd_prayer_big : R.layout.wd_prayer);
            if (big) v.setTextViewText(R.id.wd_t, c.getString(R.string.wd_prayer_title));
            WData.Row r = WData.today(c);
            if (r == null) v.setTextViewText(R.id.wd_v, c.getString(R.string.wd_nodata));
            else {
                v.setTextViewText(R.id.wd_v, WData.cut(r.p, 95));
                String clip = WData.pClip(r);
                if (WData.hasClip(c, clip)) {
                    // زر تشغيل للتلاوة المطابقة للصلاة
                    v.setViewVisibility(R.id.wd_play, View.VISIBLE);
                    // Request code id*10+3 keeps this PendingIntent separate per widget and from
                    // the open button's id*10+4.
                    v.setOnClickPendingIntent(R.id.wd_play, WU.play(c, id * 10 + 3, new String[]{clip}, c.getString(R.string.wd_prayer_title), id));
                    // حالة زر التشغيل
                    WU.state(c, v, id, R.id.wd_play, R.string.wd_play_prayer);
                } else {
                    v.setViewVisibility(R.id.wd_play, View.GONE);
                }
            }
            v.setOnClickPendingIntent(R.id.wd_open, WU.open(c, id * 10 + 4, "prayers"));   // فتح على صفحة الصلوات مباشرة
            mgr.updateAppWidget(id, v);
        }
    }

    // لما المستخدم يحط/يكبّر الإطار — تحديث فوري لاختيار التصميم حسب الارتفاع الجديد
    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle newOptions) {
        // Rebuilds only the resized widget, so the layout is re-chosen for its new height.
        onUpdate(c, mgr, new int[]{id});
    }
}
