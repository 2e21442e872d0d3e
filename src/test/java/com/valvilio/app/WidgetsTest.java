/*
 * Tests the home-screen widget providers through Robolectric's AppWidgetManager shadow: a widget
 * is created, its drawn view is read and its buttons are clicked. A click either starts Main with
 * a go extra, read by tab, or starts the WPlay service with a clips extra, read by clips. Expected
 * text is rebuilt from the same WData calls with each widget's cut length, and tests that depend
 * on the clock set it first with at(day, hour, minute). Streak state reaches the widgets through
 * the wdst preferences and a WdReceiver broadcast.
 */
package com.valvilio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The home-screen widgets: jobs J37 to J57. */
public class WidgetsTest extends AppTest {
    static AppWidgetManager am() { return AppWidgetManager.getInstance(app()); }

    /**
     * Returns the new widget's id, which view and resize need later.
     */
    static int add(Class<? extends AppWidgetProvider> p, int layout) { return shadowOf(am()).createWidget(p, layout); }

    static View view(int id) { return shadowOf(am()).getViewFor(id); }

    static View draw(Class<? extends AppWidgetProvider> p, int layout) { return view(add(p, layout)); }

    /** Redraws a widget at the given height, as a resize does. */
    static View resize(int id, int height) {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        am().updateAppWidgetOptions(id, o);
        shadowOf(am()).getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app(), am(), id, o);
        return view(id);
    }

    /** The tab that a tap on the view opens Main at. */
    static String tab(View root, int id) {
        // The click fires the view's PendingIntent; the started activity must be Main, and its go
        // extra is returned, empty for widgets that open no tab.
        root.findViewById(id).performClick();
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(Main.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("go");
    }

    /** The clips that a tap on the view hands to WPlay. */
    static String[] clips(View root, int id) {
        // Works like tab, for buttons whose PendingIntent starts WPlay.
        root.findViewById(id).performClick();
        Intent i = shadowOf(app()).getNextStartedService();
        assertEquals(WPlay.class.getName(), i.getComponent().getClassName());
        return i.getStringArrayExtra("clips");
    }

    static WData.Row today() { return WData.today(app()); }

    /**
     * Text size in pixels, used to see the font change on a resize.
     */
    static float size(View root, int id) { return ((TextView) root.findViewById(id)).getTextSize(); }

    @Test
    public void verseWidget() {
        WData.Row r = today();
        int id = add(VerseWidget.class, R.layout.wd_verse);
        View v = view(id);
        assertEquals("آية اليوم", text(v, R.id.wd_t));
        assertEquals(WData.cut(r.v, 85), text(v, R.id.wd_v));
        assertEquals(r.r, text(v, R.id.wd_r));
        assertEquals("▶ شغّل الآية", text(v, R.id.wd_play));
        assertArrayEquals(new String[]{r.va}, clips(v, R.id.wd_play));
        assertEquals("meal", tab(v, R.id.wd_open));
        // The verse grows only from a height of 150: at 150 it is larger than at the default size,
        // at 149 it is back to that size.
        float small = size(v, R.id.wd_v);
        assertTrue(size(resize(id, 150), R.id.wd_v) > small);
        assertEquals(small, size(resize(id, 149), R.id.wd_v), 0);
    }

    @Test
    public void prayerWidget() {
        WData.Row r = today();
        int id = add(PrayerWidget.class, R.layout.wd_prayer);
        View v = view(id);
        // The default prayer layout has no title view; a resize to 120 brings the title in.
        assertEquals(null, v.findViewById(R.id.wd_t));
        assertEquals(WData.cut(r.p, 95), text(v, R.id.wd_v));
        assertArrayEquals(new String[]{WData.pClip(r)}, clips(v, R.id.wd_play));
        assertEquals("prayers", tab(v, R.id.wd_open));
        assertEquals("صلاة النهارده", text(resize(id, 120), R.id.wd_t));
    }

    @Test
    public void sayingWidget() {
        WData.Row r = today();
        int id = add(SayingWidget.class, R.layout.wd_saying);
        View v = view(id);
        assertEquals(WData.cut(r.sp + ": " + r.s, 95), text(v, R.id.wd_v));
        // The saying widget plays every clip in the row's sa list, in order, and shows its title
        // from a height of 200.
        assertArrayEquals(r.sa.toArray(new String[0]), clips(v, R.id.wd_play));
        assertEquals("sayings", tab(v, R.id.wd_open));
        assertEquals("قول اليوم", text(resize(id, 200), R.id.wd_t));
    }

    @Test
    public void shortcutsWidget() {
        View v = draw(ShortcutsWidget.class, R.layout.wd_short);
        assertEquals("اختصارات شباب المسيح", text(v, R.id.wd_t));
        // The six shortcut buttons, their labels and their tabs, matched index by index.
        int[] b = {R.id.wd_s1, R.id.wd_s2, R.id.wd_s3, R.id.wd_s4, R.id.wd_s5, R.id.wd_s6};
        String[] tabs = {"prayers", "verses", "sayings", "games", "hymns", "meal"};
        String[] words = {"الصلوات", "الآيات", "الأقوال", "الألعاب", "الترانيم", "الوجبة"};
        for (int i = 0; i < 6; i++) {
            assertEquals(words[i], text(v, b[i]));
            assertEquals(tabs[i], tab(v, b[i]));
        }
    }

    @Test
    public void mealWidget() {
        WData.Row r = today();
        View v = draw(MealWidget.class, R.layout.wd_meal);
        assertEquals("وجبة اليوم كاملة", text(v, R.id.wd_t));
        assertEquals(WData.cut(r.p, 90), text(v, R.id.wd_p));
        assertEquals(WData.cut(r.v, 90), text(v, R.id.wd_v));
        assertEquals(r.r, text(v, R.id.wd_r));
        assertEquals(WData.cut(r.sp + ": " + r.s, 80), text(v, R.id.wd_s));
        // The meal plays the prayer clip, then the verse clip, then the saying clips.
        java.util.ArrayList<String> all = new java.util.ArrayList<String>(List.of(WData.pClip(r), r.va));
        all.addAll(r.sa);
        assertArrayEquals(all.toArray(), clips(v, R.id.wd_play));
        assertEquals("meal", tab(v, R.id.wd_open));
    }

    @Test
    public void lineWidget() {
        WData.Row r = today();
        View v = draw(LineWidget.class, R.layout.wd_line);
        assertEquals(WData.cut(r.v, 110), text(v, R.id.wd_v));
        assertEquals(r.r, text(v, R.id.wd_r));
        assertEquals("meal", tab(v, R.id.wd_r));
    }

    @Test
    public void sunWidget() {
        // Sunday 19:30 falls inside the meeting, and the tap opens Main with an empty target.
        at(Calendar.SUNDAY, 19, 30);
        View v = draw(SunWidget.class, R.layout.wd_sun);
        assertEquals("عدّاد اجتماع الأحد", text(v, R.id.wd_t));
        assertEquals("الاجتماع دلوقتي 🔴 لحد ٩ م", text(v, R.id.wd_v));
        assertEquals("", tab(v, R.id.wd_v));
    }

    @Test
    public void sundayCountdown() {
        // Each case gives Calendar's day number (1 Sunday, 4 Wednesday, 7 Saturday), hour, minute
        // and the text SunWidget.left must give, covering earlier the same Sunday, after the
        // meeting, and other days.
        String[][] cases = {
            {"1", "17", "0", "الاجتماع النهارده بعد ساعة"},
            {"1", "14", "0", "الاجتماع النهارده بعد ٤ ساعات"},
            {"1", "18", "30", "الاجتماع النهارده ٧ م"},
            {"1", "21", "0", "فاضل ٦ أيام و٢١ ساعات"},
            {"7", "18", "0", "فاضل ١ يوم"},
            {"7", "20", "0", "فاضل ٢٢ ساعات و٥٩ دقيقة"},
            {"4", "19", "0", "فاضل ٣ أيام و٢٣ ساعات"}};
        for (String[] c : cases) {
            at(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
            assertEquals(c[0] + " " + c[1], c[3], SunWidget.left(app()));
        }
    }

    @Test
    public void hourVerseWidget() {
        List<WData.Row> rows = WData.all(app());
        Calendar now = Calendar.getInstance();
        // The hourly row index is ((day of year - 1) * 24 + hour) modulo the row count; day 2 at
        // 05:00 gives 29.
        WData.Row r = rows.get(((now.get(Calendar.DAY_OF_YEAR) - 1) * 24 + now.get(Calendar.HOUR_OF_DAY)) % rows.size());
        View v = draw(HourVerseWidget.class, R.layout.wd_verse);
        assertEquals("آية الساعة", text(v, R.id.wd_t));
        assertEquals(WData.cut(r.v, 85), text(v, R.id.wd_v));
        assertArrayEquals(new String[]{r.va}, clips(v, R.id.wd_play));
        assertEquals("meal", tab(v, R.id.wd_open));
    }

    @Test
    public void randVerseWidgetAgain() {
        View v = draw(RandVerseWidget.class, R.layout.wd_verse);
        assertEquals("آية عشوائية", text(v, R.id.wd_t));
        assertEquals("🎲 تاني", text(v, R.id.wd_open));
        ((TextView) v.findViewById(R.id.wd_v)).setText("");
        v.findViewById(R.id.wd_open).performClick();
        idle(0);
        String verse = text(v, R.id.wd_v), ref = text(v, R.id.wd_r);
        boolean found = false;
        for (WData.Row r : WData.all(app())) found |= verse.equals(WData.cut(r.v, 85)) && ref.equals(r.r);
        assertTrue(verse, found);
    }

    @Test
    public void quickPrayWidget() {
        View v = draw(QuickPrayWidget.class, R.layout.wd_line);
        // The quick prayer cuts the day's prayer to 55 characters after its fixed prefix.
        assertEquals("صلّي دلوقتي · " + WData.cut(today().p, 55), text(v, R.id.wd_v));
        assertEquals("اضغط عشان تفتح", text(v, R.id.wd_r));
        assertEquals("prayers", tab(v, R.id.wd_v));
    }

    @Test
    public void encourWidget() throws Exception {
        JSONArray a = new JSONArray(WData.json(app(), R.raw.wd_enc));
        View v = draw(EncourWidget.class, R.layout.wd_line);
        // The encouragement line is picked by day of year modulo the array length.
        assertEquals(a.getString(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % a.length()), text(v, R.id.wd_v));
        assertEquals("meal", tab(v, R.id.wd_v));
    }

    @Test
    public void clearVerseWidget() {
        WData.Row r = today();
        View v = draw(ClearVerseWidget.class, R.layout.wd_verse_clear);
        assertEquals("آية شفافة", text(v, R.id.wd_t));
        assertEquals(WData.cut(r.v, 85), text(v, R.id.wd_v));
        assertEquals(r.r, text(v, R.id.wd_r));
        assertArrayEquals(new String[]{r.va}, clips(v, R.id.wd_play));
    }

    @Test
    public void hymnWidget() {
        View v = draw(HymnWidget.class, R.layout.wd_line);
        assertEquals("ترنيمة بضغطة · اضغط وشغّل", text(v, R.id.wd_v));
        // The hymn widget plays the single clip raw:hymn, and its second line opens the hymns tab.
        assertArrayEquals(new String[]{"raw:hymn"}, clips(v, R.id.wd_v));
        assertEquals("hymns", tab(v, R.id.wd_r));
    }

    @Test
    public void synaxWidget() throws Exception {
        JSONArray sx = new JSONArray(WData.json(app(), R.raw.wd_sx));
        JSONObject day = null;
        // Today's entry is found by its k key; 366 entries leave room for one per day of a leap
        // year.
        for (int i = 0; i < sx.length(); i++) if (sx.getJSONObject(i).getString("k").equals(WData.todayKey())) day = sx.getJSONObject(i);
        View v = draw(SynaxWidget.class, R.layout.wd_line);
        assertEquals(day.getString("t"), text(v, R.id.wd_v));
        assertEquals(day.getString("c"), text(v, R.id.wd_r));
        assertEquals(366, sx.length());
    }

    @Test
    public void streakWidget() {
        int id = add(StreakWidget.class, R.layout.wd_line);
        // With nothing saved the widget shows its start prompt; a streak of 1 without a today flag
        // also shows the not-prayed-yet second line.
        assertEquals("افتح البرنامج وعلّم صلاتك عشان تبدأ السلسلة", text(view(id), R.id.wd_v));
        app().getSharedPreferences("wdst", 0).edit().putString("j", "{\"streak\":1}").commit();
        app().sendBroadcast(new Intent(app(), WdReceiver.class));
        idle(0);
        assertEquals("🔥 ١ يوم ورا بعض", text(view(id), R.id.wd_v));
        assertEquals("لسه ماصلّيتش النهارده · افتح البرنامج", text(view(id), R.id.wd_r));
        assertEquals("meal", tab(view(id), R.id.wd_r));
    }

    @Test
    public void nextPrayerWidget() {
        // Monday 22:30 is 1 hour 30 minutes before the midnight prayer.
        at(Calendar.MONDAY, 22, 30);
        View v = draw(NextPrayerWidget.class, R.layout.wd_line);
        assertEquals("الصلاة الجاية: صلاة نصف الليل", text(v, R.id.wd_v));
        assertEquals("فاضل ١ ساعة و٣٠ دقيقة", text(v, R.id.wd_r));
        assertEquals("", tab(v, R.id.wd_v));
    }

    @Test
    public void nextPrayerCountdown() {
        // Each case is a Tuesday hour, minute, expected prayer and wait: 15:00 waits 3 hours, so
        // that prayer falls at 18:00; 10:00 and 11:58 both point at the 12:00 one; 00:00 waits 6
        // hours for the 06:00 one.
        String[][] cases = {{"15", "0", "صلاة الغروب", "٣ ساعات"}, {"10", "0", "صلاة الساعة السادسة", "٢ ساعتين"},
            {"11", "58", "صلاة الساعة السادسة", "٢ دقيقة"}, {"0", "0", "صلاة باكر", "٦ ساعات"}};
        for (String[] c : cases) {
            at(Calendar.TUESDAY, Integer.parseInt(c[0]), Integer.parseInt(c[1]));
            View v = draw(NextPrayerWidget.class, R.layout.wd_line);
            assertEquals("الصلاة الجاية: " + c[2], text(v, R.id.wd_v));
            assertEquals("فاضل " + c[3], text(v, R.id.wd_r));
        }
    }

    @Test
    public void feastWidget() throws Exception {
        JSONArray f = new JSONArray(WData.json(app(), R.raw.wd_feast));
        java.util.Map<String, JSONObject> feasts = new java.util.HashMap<String, JSONObject>();
        for (int i = 0; i < f.length(); i++) feasts.put(f.getJSONObject(i).getString("k"), f.getJSONObject(i));
        DateTimeFormatter dm = DateTimeFormatter.ofPattern("dd/MM");
        // A fixed leap year keeps 29/02 valid; the walk moves a day at a time until a dd/MM key in
        // the feast file matches, counting the days.
        LocalDate now = LocalDate.now(), d = LocalDate.of(2024, now.getMonthValue(), now.getDayOfMonth());
        int days = 0;
        while (!feasts.containsKey(d.format(dm))) { d = d.plusDays(1); days++; }
        JSONObject next = feasts.get(d.format(dm));
        View v = draw(FeastWidget.class, R.layout.wd_line);
        // On a feast day the widget names it with a today prefix; otherwise it counts down,
        // singular for one day.
        if (days == 0) {
            assertEquals(next.getString("n"), text(v, R.id.wd_v));
            assertEquals("النهارده · " + next.getString("c"), text(v, R.id.wd_r));
        } else {
            assertEquals("فاضل " + FeastWidget.ar("" + days) + (days == 1 ? " يوم" : " أيام") + " على " + next.getString("n"), text(v, R.id.wd_v));
            assertEquals(next.getString("c"), text(v, R.id.wd_r));
        }
    }

    @Test
    public void moodWidget() {
        View v = draw(MoodWidget.class, R.layout.wd_mood);
        assertEquals("المشاعر", text(v, R.id.wd_t));
        int[] b = {R.id.wd_m1, R.id.wd_m2, R.id.wd_m3, R.id.wd_m4};
        String[] words = {"خايف", "قلقان", "زعلان", "وحيد"}, keys = {"fear", "anx", "sad", "lone"};
        // Each mood button opens Main at feel: followed by its key.
        for (int i = 0; i < 4; i++) {
            assertEquals(words[i], text(v, b[i]));
            assertEquals("feel:" + keys[i], tab(v, b[i]));
        }
    }

    /** Widgets with neighbouring ids keep to their own request codes, so each button opens its own tab. */
    @Test
    public void neighbouringWidgetsOpenTheirOwnTabs() {
        int feast = add(FeastWidget.class, R.layout.wd_line);
        View m2 = draw(MoodWidget.class, R.layout.wd_mood), s = draw(ShortcutsWidget.class, R.layout.wd_short);
        View v = draw(VerseWidget.class, R.layout.wd_verse), sun = draw(SunWidget.class, R.layout.wd_sun);
        View m6 = draw(MoodWidget.class, R.layout.wd_mood);
        // Fifteen LineWidgets push the last VerseWidget's id well past the first ones before every
        // tap is checked.
        shadowOf(am()).createWidgets(LineWidget.class, R.layout.wd_line, 15);
        View v22 = draw(VerseWidget.class, R.layout.wd_verse);
        assertEquals("", tab(view(feast), R.id.wd_r));
        assertEquals("sayings", tab(s, R.id.wd_s3));
        assertEquals("meal", tab(v, R.id.wd_open));
        assertEquals("", tab(sun, R.id.wd_v));
        assertEquals("meal", tab(v22, R.id.wd_open));
        int[] b = {R.id.wd_m1, R.id.wd_m2, R.id.wd_m3, R.id.wd_m4};
        String[] keys = {"fear", "anx", "sad", "lone"};
        for (View m : new View[]{m2, m6}) for (int i = 0; i < 4; i++) assertEquals("feel:" + keys[i], tab(m, b[i]));
    }

    @Test
    public void allWidget() {
        View v = draw(AllWidget.class, R.layout.wd_all);
        assertEquals("شغّل الكل", text(v, R.id.wd_t));
        assertEquals("▶ الصلوات", text(v, R.id.wd_a1));
        // The prayers button plays P001 to P007; the other two buttons play 7 and 14 clips.
        assertArrayEquals(new String[]{"P001", "P002", "P003", "P004", "P005", "P006", "P007"}, clips(v, R.id.wd_a1));
        assertEquals(7, clips(v, R.id.wd_a2).length);
        assertEquals(14, clips(v, R.id.wd_a3).length);
        assertEquals("meal", tab(v, R.id.wd_open));
    }

    @Test
    public void allWidgetClipListsHaveNoRepeats() {
        for (int type = 0; type < 3; type++) {
            String[] c = AllWidget.clips(app(), type);
            assertEquals(c.length, new java.util.HashSet<String>(List.of(c)).size());
        }
        // No clip repeats within any of the three lists, and list 1 holds S004b at index 4.
        assertEquals("S004b", AllWidget.clips(app(), 1)[4]);
    }

    @Test
    public void widgetPlayback() {
        // Every clip reports a 500 ms length, so after 600 ms idle the first clip has ended and
        // the second is playing.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        int id = add(MealWidget.class, R.layout.wd_meal);
        view(id).findViewById(R.id.wd_play).performClick();
        Intent play = shadowOf(app()).getNextStartedService();
        WPlay s = Robolectric.buildService(WPlay.class, play).create().get();
        // onStartCommand is called by hand; idx is 1 while the first clip plays, so it holds the
        // index of the next clip.
        s.onStartCommand(play, 0, 1);
        assertTrue(s.player.isPlaying());
        assertEquals(1, s.idx);
        assertEquals("⏹ إيقاف", text(view(id), R.id.wd_play));
        idle(600);
        assertEquals(2, s.idx);
        assertTrue(s.player.isPlaying());
        assertTrue(shadowOf(s).getLastForegroundNotification() != null);
        // A second start with the same intent stops the service, drops the widget from WU.playing
        // and restores the play label.
        s.onStartCommand(play, 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(WU.playing.contains(id));
        assertEquals("▶ شغّل الوجبة", text(view(id), R.id.wd_play));
        // A third start plays to the end: idx reaches the clip count and WPlay.cur is cleared.
        s.onStartCommand(play, 0, 3);
        idle(3000);
        assertEquals(s.clips.length, s.idx);
        assertEquals(null, WPlay.cur);
    }

    @Test
    public void widgetPinnedRedrawsEveryWidget() {
        // The LineWidget is blanked and the streak saved before one WdReceiver broadcast, which
        // must redraw both widgets.
        int a = add(LineWidget.class, R.layout.wd_line), b = add(StreakWidget.class, R.layout.wd_line);
        ((TextView) view(a).findViewById(R.id.wd_v)).setText("");
        app().getSharedPreferences("wdst", 0).edit().putString("j", "{\"streak\":4,\"today\":1}").commit();
        app().sendBroadcast(new Intent(app(), WdReceiver.class));
        idle(0);
        assertEquals(WData.cut(today().v, 110), text(view(a), R.id.wd_v));
        assertEquals("🔥 ٤ أيام ورا بعض", text(view(b), R.id.wd_v));
    }

    @Test
    public void dataRules() {
        // cut trims, keeps at most the limit before an ellipsis and sometimes breaks at a space:
        // with a limit of 10 it gives "abcd efghi…" but "abcdefg…", and null gives an empty
        // string.
        assertEquals("abcd efghi…", WData.cut("abcd efghijklm", 10));
        assertEquals("abcdefg…", WData.cut("abcdefg hijklmn", 10));
        assertEquals("short", WData.cut("  short ", 10));
        assertEquals("", WData.cut(null, 10));
        assertEquals(WData.todayKey(), today().k);
        assertEquals(366, WData.all(app()).size());
        // The key 07/01 maps to prayer clip P007.
        assertEquals("P007", WData.pClip(WData.get(app(), "07/01")));
    }
}
