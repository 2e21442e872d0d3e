/*
 * Exercises the alarm-driven parts: the daily alarm with its card, overlay and sound; hourly
 * verses; reminders and the daily reading window; and rescheduling after boot. Tests fire
 * scheduled alarms through the shadow AlarmManager, then check notification ids 1001, 2001, 3040
 * and 3044 and the next trigger time. Time-sensitive tests first move the local clock with at and
 * build their expected times with day, in that same shifted zone.
 */
package com.valvilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

/** What runs in the background: jobs J58 to J63, and the scheduling rules they rest on. */
public class BackgroundTest extends AppTest {
    /**
     * Runs before each test: media reports a length, and overlays are allowed, so Overlay.show can
     * add its view.
     */
    @Before
    public void phone() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowSettings.setCanDrawOverlays(true);
    }

    static NotificationManager nm() { return app().getSystemService(NotificationManager.class); }

    /**
     * fireAlarm sends the alarm's PendingIntent, and idle(0) then runs the receiver work that the
     * broadcast posted.
     */
    static void fire(ScheduledAlarm a) {
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(a);
        idle(0);
    }

    static Calendar when(ScheduledAlarm a) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(a.triggerAtTime);
        return c;
    }

    /**
     * mo is 1-based and converted to Calendar's 0-based month. clear zeroes seconds and
     * milliseconds, and the time is read in the current default zone.
     */
    static long local(int y, int mo, int d, int h, int mi) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mo - 1, d, h, mi);
        return c.getTimeInMillis();
    }

    static void tap(View v) { v.performClick(); idle(0); }

    @Test
    public void dailyAlarmFires() {
        Alarm.save(app(), true, 6, 15);
        Alarm.schedule(app());
        ScheduledAlarm first = alarms(AlarmReceiver.class).get(0);
        fire(first);
        // Firing must leave a fresh alarm at the same 6:15 time.
        ScheduledAlarm next = alarms(AlarmReceiver.class).get(0);
        assertEquals(6, when(next).get(Calendar.HOUR_OF_DAY));
        assertEquals(15, when(next).get(Calendar.MINUTE));
        assertTrue(Alarm.mp.isPlaying());
        Notification card = shadowOf(nm()).getNotification(1001);
        // The card uses a custom view, so contentView is inflated to read the title from
        // R.id.ac_t.
        assertEquals("٥ دقائق مع ربنا", ((TextView) card.contentView.apply(app(), null).findViewById(R.id.ac_t)).getText().toString());
        assertEquals("\uD83D\uDE4F افتح", card.actions[0].title.toString());
        assertEquals("بعدين", card.actions[1].title.toString());
        assertNotNull(Overlay.cur);
        // The alarm sound is released by 9.3 s of fake time.
        idle(9300);
        assertNull("the sound stops after 9.3 s", Alarm.mp);
        // With the alarm switched off, firing the leftover alarm schedules no new one.
        Alarm.save(app(), false, 6, 15);
        fire(next);
        assertTrue(alarms(AlarmReceiver.class).isEmpty());
    }

    @Test
    public void cardLater() throws Exception {
        Alarm.fire(app(), null);
        // The second action clears all three at once: the card, the player and the overlay.
        shadowOf(nm()).getNotification(1001).actions[1].actionIntent.send();
        idle(0);
        assertNull(shadowOf(nm()).getNotification(1001));
        assertNull(Alarm.mp);
        assertNull(Overlay.cur);
    }

    /**
     * The overlay's last child is the button row, and i picks a button within it.
     */
    static TextView button(int i) {
        LinearLayout root = (LinearLayout) Overlay.cur;
        return (TextView) ((LinearLayout) root.getChildAt(root.getChildCount() - 1)).getChildAt(i);
    }

    @Test
    public void overlayCard() {
        Alarm.fire(app(), null);
        View card = Overlay.cur;
        long t = SystemClock.uptimeMillis();
        // The window moves by the touch delta: 620−500 = 120 and 560−500 = 60.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 620, 560, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) card.getLayoutParams();
        assertEquals(120, lp.x);
        assertEquals(60, lp.y);
        assertEquals("\uD83D\uDE4F افتح", button(0).getText().toString());
        // The first button starts Main and clears overlay, card and sound.
        tap(button(0));
        assertEquals(Main.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(Overlay.cur);
        assertNull(shadowOf(nm()).getNotification(1001));
        assertNull(Alarm.mp);
        Overlay.show(app());
        // The second button only closes the overlay and starts no activity.
        tap(button(1));
        assertNull(Overlay.cur);
        assertNull(shadowOf(app()).getNextStartedActivity());
        Overlay.show(app());
        // An overlay left alone is still there at 59 s and gone at 60 s.
        idle(59000);
        assertNotNull(Overlay.cur);
        idle(1000);
        assertNull(Overlay.cur);
        // Without overlay permission, show reports false.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(Overlay.show(app()));
    }

    @Test
    public void hourlyVerseFires() {
        // A 0 to 23 window with step 1 makes every hour a slot, so schedule always sets an alarm.
        Verses.save(app(), true, 0, 23, 1);
        Verses.schedule(app());
        ScheduledAlarm a = alarms(VerseReceiver.class).get(0);
        fire(a);
        assertNotNull(shadowOf(nm()).getNotification(2001));
        // Posting is followed by a new alarm that lies in the future.
        assertTrue(alarms(VerseReceiver.class).get(0).triggerAtTime > System.currentTimeMillis());
        // Once switched off, firing the leftover alarm neither posts nor reschedules.
        Verses.save(app(), false, 0, 23, 1);
        nm().cancelAll();
        fire(alarms(VerseReceiver.class).get(0));
        assertNull(shadowOf(nm()).getNotification(2001));
        assertTrue(alarms(VerseReceiver.class).isEmpty());
    }

    @Test
    public void nextVerseHour() {
        Verses.save(app(), true, 8, 12, 3);
        // The slots are 8 and 11, so 9:15 gets 11:00.
        assertEquals(local(2026, 3, 10, 11, 0), Verses.next(app(), local(2026, 3, 10, 9, 15)));
        // The loop stops because 14 exceeds 12, so 11:30 falls through to sh on the next day.
        assertEquals("a step past eh waits for tomorrow", local(2026, 3, 11, 8, 0), Verses.next(app(), local(2026, 3, 10, 11, 30)));
        // Before the window opens, the first slot today is returned.
        assertEquals(local(2026, 3, 10, 8, 0), Verses.next(app(), local(2026, 3, 10, 2, 0)));
        Verses.save(app(), true, 6, 9, 1);
        assertEquals("exactly on an hour", local(2026, 3, 10, 8, 0), Verses.next(app(), local(2026, 3, 10, 7, 0)));
        assertEquals("a window ended before now", local(2026, 3, 11, 6, 0), Verses.next(app(), local(2026, 3, 10, 21, 0)));
        // The day roll-over also crosses into the next year.
        assertEquals(local(2027, 1, 1, 6, 0), Verses.next(app(), local(2026, 12, 31, 9, 0)));
    }

    @Test
    public void reminderFires() throws Exception {
        // save both stores and schedules: the alarm is found right after, by its action
        // rem.gospel.
        Remind.save(app(), "gospel", true, 7, 45);
        ScheduledAlarm a = null;
        for (ScheduledAlarm x : alarms(RemindReceiver.class))
            if ("rem.gospel".equals(shadowOf(x.operation).getSavedIntent().getAction())) a = x;
        assertEquals(45, when(a).get(Calendar.MINUTE));
        fire(a);
        Notification n = shadowOf(nm()).getNotification(3040);
        assertEquals("وقت تقرا إنجيل النهارده", n.extras.getString("android.text"));
        // The channel of the posted notification carries the gospel sound resource.
        assertEquals("android.resource://com.valvilio.app/raw/snd_gospel", nm().getNotificationChannel(n.getChannelId()).getSound().toString());
        assertTrue(when(alarms(RemindReceiver.class).get(0)).getTimeInMillis() > System.currentTimeMillis());

        Remind.dutySet(app(), true, 0, 23);
        Remind.post(app(), "duty");
        Notification duty = shadowOf(nm()).getNotification(3044);
        assertEquals("كملت القراية", duty.actions[0].title.toString());
        // The first action marks the reading done and removes notification 3044.
        duty.actions[0].actionIntent.send();
        idle(0);
        assertTrue(Remind.dutyDone(app()));
        assertNull(shadowOf(nm()).getNotification(3044));
        Remind.post(app(), "duty");
        assertNull("no second post once read", shadowOf(nm()).getNotification(3044));
        // Clearing the stored flag in "rem" lets the duty notification post again.
        app().getSharedPreferences("rem", 0).edit().remove("duty_read_done").commit();
        Remind.post(app(), "duty");
        // The second action turns the duty off, after which dutyStart reads 0.
        shadowOf(nm()).getNotification(3044).actions[1].actionIntent.send();
        idle(0);
        assertFalse(Remind.on(app(), "duty"));
        assertEquals(0, Remind.dutyStart(app()));
        assertNull(shadowOf(nm()).getNotification(3044));
    }

    /**
     * Returns the trigger time of the reminder alarm whose action is rem.k, or −1 when there is
     * none.
     */
    static long remindAt(String k) {
        for (ScheduledAlarm x : alarms(RemindReceiver.class))
            if (("rem." + k).equals(shadowOf(x.operation).getSavedIntent().getAction())) return x.triggerAtTime;
        return -1;
    }

    /**
     * Builds a time plus days from today at h:m:00.000, in the current default zone, so it must be
     * called after at.
     */
    static Calendar day(int plus, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, plus);
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void weeklyRemindersFallOnSunday() {
        // From Wednesday at 10:00, the mass reminder lands four days on, on Sunday at 8:00.
        at(Calendar.WEDNESDAY, 10, 0);
        Remind.save(app(), "mass", true, 8, 0);
        assertEquals(day(4, 8, 0).getTimeInMillis(), remindAt("mass"));
        at(Calendar.SUNDAY, 9, 0);
        Remind.schedule(app(), "mass");
        assertEquals("a Sunday whose time has passed waits a week", day(7, 8, 0).getTimeInMillis(), remindAt("mass"));
        // meeting at 18:00 still lies ahead on this Sunday, so it is today.
        Remind.save(app(), "meeting", true, 18, 0);
        assertEquals(day(0, 18, 0).getTimeInMillis(), remindAt("meeting"));
        // agpeya does not wait for Sunday: 8:00 has passed, so it is tomorrow.
        Remind.save(app(), "agpeya", true, 8, 0);
        assertEquals(day(1, 8, 0).getTimeInMillis(), remindAt("agpeya"));
        // Turning a reminder off removes its alarm.
        Remind.save(app(), "agpeya", false, 8, 0);
        assertEquals(-1, remindAt("agpeya"));
    }

    @Test
    public void dailyReadingWindow() {
        // Monday at 23:10, inside a 22 to 2 window, makes the next hourly prompt midnight.
        at(Calendar.MONDAY, 23, 10);
        Remind.dutySet(app(), true, 22, 2);
        assertEquals("across midnight", day(1, 0, 0).getTimeInMillis(), remindAt("duty"));
        // dutyIn wraps past midnight: hours 22 and 1 are inside 22 to 2, while 21 and 3 are not.
        assertTrue(Remind.dutyIn(1, 22, 2) && Remind.dutyIn(22, 22, 2) && !Remind.dutyIn(3, 22, 2) && !Remind.dutyIn(21, 22, 2));
        at(Calendar.MONDAY, 10, 0);
        Remind.dutySet(app(), true, 9, 22);
        // At 10:00:30 the 10:00 slot has begun, so the next one is 11:00.
        assertEquals(day(0, 11, 0).getTimeInMillis(), remindAt("duty"));
        Remind.dutyMark(app());
        assertEquals("read today: tomorrow's first hour", day(1, 9, 0).getTimeInMillis(), remindAt("duty"));
        // At 3:00, outside the 9 to 22 window, post shows nothing.
        at(Calendar.MONDAY, 3, 0);
        Remind.post(app(), "duty");
        assertNull("outside the window", shadowOf(nm()).getNotification(3044));
    }

    @Test
    public void remindersJson() {
        // Fresh defaults: only duty is on, and each entry carries its default hour and minute.
        assertEquals("{\"gospel\":{\"on\":false,\"h\":8,\"m\":0},\"agpeya\":{\"on\":false,\"h\":21,\"m\":0},"
                + "\"mass\":{\"on\":false,\"h\":8,\"m\":0},\"meeting\":{\"on\":false,\"h\":18,\"m\":0},"
                + "\"duty\":{\"on\":true,\"h\":9,\"m\":0}}", Remind.json(app()));
        Remind.save(app(), "meeting", true, 19, 5);
        assertTrue(Remind.json(app()).contains("\"meeting\":{\"on\":true,\"h\":19,\"m\":5}"));
    }

    @Test
    public void alarmMovesToTomorrowOncePassed() {
        // at sets 20:00:30, so 20:00 has passed and the alarm moves to tomorrow, while 20:01 is
        // still today.
        at(Calendar.FRIDAY, 20, 0);
        Alarm.save(app(), true, 20, 0);
        Alarm.schedule(app());
        assertEquals(day(1, 20, 0).getTimeInMillis(), alarms(AlarmReceiver.class).get(0).triggerAtTime);
        Alarm.save(app(), true, 20, 1);
        Alarm.schedule(app());
        assertEquals(day(0, 20, 1).getTimeInMillis(), alarms(AlarmReceiver.class).get(0).triggerAtTime);
        // Scheduling again replaces the earlier alarm instead of adding a second.
        assertEquals(1, alarms(AlarmReceiver.class).size());
    }

    @Test
    public void boot() {
        Alarm.save(app(), true, 20, 0);
        Verses.save(app(), true, 8, 20, 2);
        // After boot there is one alarm per kind. With no reminder saved, the reminder alarm comes
        // from duty, the only one on by default.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootReceiver.class));
        idle(0);
        assertEquals(1, alarms(AlarmReceiver.class).size());
        assertEquals(1, alarms(VerseReceiver.class).size());
        assertEquals(1, alarms(RemindReceiver.class).size());
    }
}
