package com.valvilio.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/** يعرض نافذة "٥ دقائق مع ربنا" فوق كل الأبلكيشن (SYSTEM_ALERT_WINDOW). زر (افتح) يفتح الابلكيشن،
    و(بعدين) بس يغلق النافذة؛ وتختفي تلقائيًا بعد دقيقة. اللمسات برّه النافذة بتعدّي للشاشة اللي وراها.
    تتحرك بالسحب باللمس، وكارت بحواف دائرية وإطار ذهبي وظل (Elevation). */
public class Overlay {

    /**
     * Timeout in milliseconds (60000 = 60 s). The timer is posted in show() and cancelled by
     * remove().
     */
    static final int AUTO_MS = 60000;        // يختفي تلقائيًا بعد دقيقة لو ما أختانش زر
    /**
     * Holds the single card currently attached to the WindowManager. It is null when no card is
     * showing, and reset to null by remove() or when show() fails.
     */
    static View cur = null;                 // الكارت الظاهر حاليًا
    /**
     * Main-looper handler, so the auto-hide runs on the UI thread. remove() clears everything
     * posted here, so nothing else should be posted on it.
     */
    static Handler h = new Handler(Looper.getMainLooper());

    // هل عندنا صلاحية الظهور فوق التطبيقات
    static boolean can(Context c) {
        // Below API 23 the overlay permission comes with the install and canDrawOverlays does not
        // exist. Any exception counts as no permission.
        try { return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(c); }
        catch (Throwable t) { return false; }
    }
    /**
     * Truncates to whole pixels. For example, 16 dp at density 2.75 gives 44 px.
     */
    static int dp(Context c, int d) { return (int) (d * c.getResources().getDisplayMetrics().density); }

    /** يشيل الكارت الحالي لو موجود. */
    static void remove(Context c) {
        try {
            // Cancels a pending auto-hide so an old timer cannot remove a card shown later.
            h.removeCallbacksAndMessages(null);
            if (cur != null) ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).removeView(cur);
        } catch (Throwable ignored) {}
        // Cleared even if removeView threw, so a detached or foreign view is not removed again.
        cur = null;
    }

    @SuppressWarnings("deprecation")
    static boolean show(Context ac) {
        // Application context, because the listeners and the timer outlive the caller and must not
        // hold an Activity.
        final Context c = ac.getApplicationContext();
        try {
            if (!can(c)) return false;            // مفيش صلاحية "الظهور فوق التطبيقات"
            // Keeps at most one card on screen and drops the previous card's timer.
            remove(c);                            // لو فيه كارت قديم نشيله
            final WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            int sw = c.getResources().getDisplayMetrics().widthPixels;
            int sh = c.getResources().getDisplayMetrics().heightPixels;

            WData.Row d = WData.today(c);         // آية اليوم

            final LinearLayout root = new LinearLayout(c);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
            // كارت لؤلؤي بحواف دائرية وإطار ذهبي، وظل لما يطفو.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFFFFDF4); bg.setCornerRadius(dp(c, 22)); bg.setStroke(dp(c, 2), 0xFFD4A017);
            root.setBackground(bg);
            root.setElevation(dp(c, 12));

            // رأس الكارت: لوجو دائري + عنوان "٥ دقائق مع ربنا"
            LinearLayout head = new LinearLayout(c);
            head.setGravity(Gravity.CENTER);
            head.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            android.widget.ImageView logo = new android.widget.ImageView(c);
            logo.setImageResource(R.drawable.ac_logo_s);
            logo.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            GradientDrawable lr = new GradientDrawable();
            lr.setShape(GradientDrawable.OVAL);
            lr.setStroke(dp(c, 2), 0xFFD4A017);
            logo.setBackground(lr);
            logo.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(View v, android.graphics.Outline o) {
                    o.setOval(0, 0, v.getWidth(), v.getHeight()); }
            });
            logo.setClipToOutline(true);
            head.addView(logo, new LinearLayout.LayoutParams(dp(c, 50), dp(c, 50)));
            TextView t1 = tv(c, "٥ دقائق مع ربنا", 19, 0xFF0B1F4D, true);
            LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpT.rightMargin = dp(c, 10);
            head.addView(t1, lpT);
            root.addView(head, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // نص الآية ومرجعها، والنص ياخد المساحة الباقية في الكارت.
            if (d != null && d.v != null && d.v.length() > 0) {
                TextView txt = tv(c, d.v, 15, 0xFF0B1F4D, true);
                txt.setLineSpacing(0f, 1.25f);                 // مسافة سطور مريحة
                txt.setMaxLines(5);                            // أقصى ٥ سطور والباقي يتقطع بـ "…"
                txt.setEllipsize(TextUtils.TruncateAt.END);
                // Height 0 with weight 1 lets the verse fill whatever height the fixed-size window
                // leaves after the header, reference and buttons.
                LinearLayout.LayoutParams lpV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
                lpV.topMargin = dp(c, 8);
                root.addView(txt, lpV);
                if (d.r != null && d.r.length() > 0) {
                    root.addView(tv(c, d.r, 12, 0xFF8A6B00, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));   // المرجع
                }
            } else {
                // Spacer with the same weight, so the buttons stay at the bottom when there is no
                // verse.
                root.addView(new View(c), new LinearLayout.LayoutParams(1, 0, 1f)); // مساحة مرنة حتى باقي الكارت ثابت
            }

            // صف الأزرار: افتح / بعدين
            LinearLayout row = new LinearLayout(c);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            TextView btnOpen = tvButton(c, "🙏 افتح", 17, 0xFFF2C94C, 0xFF0B1F4D, false);
            TextView btnLater = tvButton(c, "بعدين", 16, 0x00000000, 0xFF8A6B00, true);   // شفاف بإطار
            // Weights 2:1 give the open button two thirds of the row, less the 10 dp margin.
            row.addView(btnOpen, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
            LinearLayout.LayoutParams lpL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lpL.rightMargin = dp(c, 10);
            row.addView(btnLater, lpL);
            LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpR.topMargin = dp(c, 8);
            root.addView(row, lpR);

            // إفتح: يوقف التلاوة ويفتح الابلكيشن ويقفل النافذة
            btnOpen.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Alarm.stopPlay();
                Intent it = new Intent(c, Main.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                c.startActivity(it);
                done(c);
            }});
            // بعدين: يوقف التلاوة ويقفل النافذة فقط
            btnLater.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Alarm.stopPlay();
                done(c);
            }});

            // مقاس متجاوب: عرض ~90%، ارتفاع ~28% من الشاشة
            int w = (int) (sw * 0.90f);
            int hh = (int) (sh * 0.28f);

            // TYPE_PHONE cannot be used for overlays from API 26 on, so newer versions get
            // TYPE_APPLICATION_OVERLAY.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // من غير فوكس، واللمس برّه النافذة بيعدّي للشاشة، وتظهر فوق شاشة القفل وتنوّر الشاشة.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    w, hh, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            // With CENTER gravity, lp.x and lp.y are offsets from the screen centre and start at
            // 0.
            lp.gravity = Gravity.CENTER;             // وسط الشاشة افتراضيًا قبل السحب

            // سحب الكارت باللمس لأي مكان (يتحرك المكان اللي تحطه فيه)
            final float[] t = new float[4];
            root.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true on DOWN is what keeps the MOVE events coming to this
                            // listener.
                            t[0] = e.getRawX(); t[1] = e.getRawY(); t[2] = lp.x; t[3] = lp.y;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // New offset is the start offset plus the finger movement. For
                            // example, start 0, down at 500, now at 620 gives x = 120.
                            lp.x = (int) (t[2] + e.getRawX() - t[0]);
                            lp.y = (int) (t[3] + e.getRawY() - t[1]);
                            try { wm.updateViewLayout(v, lp); } catch (Throwable ig) {}
                            return true;
                    }
                    return false;
                }
            });

            wm.addView(root, lp);
            // Set only after addView succeeded, so cur never points to a view that is not
            // attached.
            cur = root;
            // The timeout calls remove(), not done(), so the notification stays after the card
            // hides by itself.
            h.postDelayed(new Runnable() { public void run() { remove(c); } }, AUTO_MS);   // يختفي بعد دقيقة
            return true;
        } catch (Throwable x) { cur = null; return false; }   // أي فشل: مفيش نافذة
    }

    static void done(Context c) {                 // يقفل النافذة ويمسح الإشعار
        remove(c);
        // Clears only a notification that was posted with this same id.
        try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001); } catch (Throwable ignored) {}
    }

    static TextView tv(Context c, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        // Text is always centred.
        t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    // زر: مليان بلون الخلفية المعطى، أو outlined بإطار ذهبي
    static TextView tvButton(Context c, String s, int sp, int color, int textColor, boolean outlined) {
        TextView t = tv(c, s, sp, textColor, true);
        t.setPadding(0, dp(c, 10), 0, dp(c, 10));
        GradientDrawable b = new GradientDrawable();
        b.setCornerRadius(dp(c, 12));
        // Outlined buttons get a stroke and no fill, so the color argument is not used for them.
        if (outlined) b.setStroke(dp(c, 2), 0xFFD4A017);
        else b.setColor(color);
        t.setBackground(b);
        return t;
    }
}
