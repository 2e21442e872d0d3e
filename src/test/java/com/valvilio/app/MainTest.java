/*
 * Robolectric tests that start Main and work its screen from outside: the page in its WebView, the
 * bell label over the WebView in the same FrameLayout, the dialogs and toasts the bell opens, and
 * the WebChromeClient and WebViewClient callbacks the page relies on. Settings are saved through
 * Alarm.save and Verses.save before main() is called, so Main sees them while it starts. Page
 * replies are fed in by hand through the WebView shadow's last evaluateJavascript callback, as
 * JSON-quoted strings such as "0".
 */
package com.valvilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Main's screen: jobs J1 to J13. */
public class MainTest extends AppTest {
    /**
     * The bell is child index 1 of the FrameLayout that holds the WebView; any change to that
     * child order breaks every test that uses bell or menu.
     */
    static TextView bell(Main m) { return (TextView) ((FrameLayout) m.webView.getParent()).getChildAt(1); }

    /**
     * Clicks the bell and reads the items of the dialog then showing, so it depends on the click
     * opening its list dialog before performClick returns.
     */
    static CharSequence[] menu(Main m) {
        bell(m).performClick();
        return shadowOf(dialog()).getItems();
    }

    @Test
    public void start() {
        // Both settings are saved before main(), so the starting Main finds the daily alarm and
        // the hourly verses switched on and schedules one alarm for each receiver, plus one for
        // RemindReceiver.
        Alarm.save(app(), true, 20, 0);
        Verses.save(app(), true, 8, 22, 1);
        Main m = main();
        assertEquals("file:///android_asset/index.html", shadowOf(m.webView).getLastLoadedUrl());
        assertEquals("\uD83D\uDD14", bell(m).getText().toString());
        assertEquals(1, alarms(AlarmReceiver.class).size());
        assertEquals(1, alarms(VerseReceiver.class).size());
        assertEquals(1, alarms(RemindReceiver.class).size());
        assertTrue(shadowOf(m.welcomePlayer).isReallyPlaying());
        // On a first start the first dialog is the overlay-permission prompt; it is dismissed so
        // that the second start can be checked.
        assertEquals("عشان الكارت يظهر على الشاشة", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        main();
        // The check goes through isShowing, so a dialog left over from the first start and no
        // longer showing does not count as a second prompt.
        assertNull("the overlay permission is asked once", dialog().isShowing() ? dialog() : null);
    }

    @Test
    public void welcomeHymnFollowsTheSwitchAndTheRinger() {
        // Switching the welcome hymn off through the page bridge leaves the next Main without a
        // welcomePlayer; switching it back on is not enough while the ringer is silent.
        bridge(main()).welSet(false);
        assertNull(main().welcomePlayer);
        bridge(main()).welSet(true);
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(Robolectric.buildActivity(Main.class).setup().get().welcomePlayer);
    }

    @Test
    public void openAtTab() {
        // The go extra names the tab to open; after 400 ms idle, Main has sent the page a script
        // that calls __goW with it and also mentions ready216.
        Main m = Robolectric.buildActivity(Main.class, new Intent(app(), Main.class).putExtra("go", "feel:sad")).setup().get();
        idle(400);
        String js = shadowOf(m.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__goW('feel:sad')") && js.contains("ready216"));
        // A reply of "0" leaves pendingGo set, so the target is kept; after onNewIntent the newer
        // target replaces it, and a reply of "true" clears it.
        shadowOf(m.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals("feel:sad", m.pendingGo);
        m.onNewIntent(new Intent().putExtra("go", "hymns"));
        idle(400);
        assertTrue(shadowOf(m.webView).getLastEvaluatedJavascript().contains("__goW('hymns')"));
        shadowOf(m.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertNull(m.pendingGo);
    }

    @Test
    public void back() {
        Main m = main();
        // Each press first asks the page through __v239back; a "1" reply means the page handled it
        // and nothing else happens.
        m.onBackPressed();
        assertTrue(shadowOf(m.webView).getLastEvaluatedJavascript().contains("__v239back"));
        shadowOf(m.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        shadowOf(m.webView).setCanGoBack(true);
        // The page answers "0" while history is available, so the WebView goes back once.
        m.onBackPressed();
        shadowOf(m.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, shadowOf(m.webView).getGoBackInvocations());
        shadowOf(m.webView).setCanGoBack(false);
        // With no history the first unhandled press only shows the toast; the second one finishes
        // the activity.
        m.onBackPressed();
        shadowOf(m.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals("دوس رجوع تاني عشان تقفل البرنامج", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        m.onBackPressed();
        shadowOf(m.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(m.isFinishing());
    }

    @Test
    public void bellMenu() {
        Main m = main();
        // Three items while verses are off; once they are saved on from 6 to 21 the menu grows to
        // four, item 1 names the range as hourLabel gives it, and item 3 is the stop entry.
        assertEquals(3, menu(m).length);
        Verses.save(m, true, 6, 21, 1);
        bridge(m).openNotif();
        CharSequence[] items = shadowOf(dialog()).getItems();
        assertEquals(4, items.length);
        assertTrue(items[1].toString().endsWith("(شغالة من 6 ص لـ 9 م)"));
        assertEquals("إيقاف الآيات", items[3].toString());
    }

    @Test
    public void dailyAlarmSettings() {
        // Exact alarms are allowed before main(), for the scheduling done when a time is
        // confirmed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Main m = main();
        menu(m);
        // Item 0 opens a TimePickerDialog: the positive button saves and schedules 07:30, the
        // neutral button plays the alarm sound at once, and the negative button switches the alarm
        // off and cancels it.
        shadowOf(dialog()).clickOnItem(0);
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(7, 30);
        click(tp, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Alarm.enabled(m));
        assertEquals("تم ضبط التنبيه 07:30 كل يوم", ShadowToast.getTextOfLatestToast());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms(AlarmReceiver.class).get(0).triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        m.openAlarm();
        tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        click(tp, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("الصوت اشتغل من التطبيق ✅"));
        m.openAlarm();
        click((TimePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Alarm.enabled(m));
        assertTrue(alarms(AlarmReceiver.class).isEmpty());
    }

    @Test
    public void hourlyVersesSettings() {
        Main m = main();
        menu(m);
        // Item 1 walks three lists: 24 start hours, then end hours that begin at the chosen start,
        // then the step. Picking 8, then index 4 of a list starting at 8, then step index 1 gives
        // 8 to 12 every 2 hours.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(24, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(8);
        assertEquals("8 ص", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(4);
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(Verses.on(m));
        assertEquals(8, Verses.sh(m));
        assertEquals(12, Verses.eh(m));
        assertEquals(2, Verses.step(m));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms(VerseReceiver.class).get(0).triggerAtTime);
        // The first verse hour is read back from the scheduled trigger, so the check holds
        // whatever the current time is.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("آية كل ساعتين من 8 ص لـ 12 م\nأول آية: " + Main.hourLabel(at.get(Calendar.HOUR_OF_DAY))));
    }

    @Test
    public void tryVerseNow() {
        Main m = main();
        menu(m);
        // Item 2 posts a verse notification at once; its text must be some row's verse, two spaces
        // and its reference in brackets, so every row is searched.
        shadowOf(dialog()).clickOnItem(2);
        NotificationManager nm = m.getSystemService(NotificationManager.class);
        android.app.Notification n = shadowOf(nm).getNotification(2001);
        assertEquals("android.resource://com.valvilio.app/raw/snd_verse", nm.getNotificationChannel(n.getChannelId()).getSound().toString());
        String text = n.extras.getString("android.text");
        boolean found = false;
        for (WData.Row r : WData.all(m)) found |= text.equals(r.v + "  (" + r.r + ")");
        assertTrue(text, found);
    }

    @Test
    public void stopVerses() {
        Verses.save(app(), true, 8, 22, 1);
        Main m = main();
        menu(m);
        // Stopping keeps the saved start hour while switching verses off and cancelling their
        // alarm.
        shadowOf(dialog()).clickOnItem(3);
        assertFalse(Verses.on(m));
        assertEquals(8, Verses.sh(m));
        assertTrue(alarms(VerseReceiver.class).isEmpty());
        assertEquals("تم إيقاف الآيات", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fireAlarmNow() {
        // Overlays are allowed, so the long click can add Overlay.cur to the window manager
        // alongside the sound and notification 1001.
        ShadowSettings.setCanDrawOverlays(true);
        Main m = main();
        bell(m).performLongClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("الصوت اشتغل من التطبيق ✅"));
        assertTrue(Alarm.mp.isPlaying());
        assertNotNull(shadowOf((NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001));
        assertTrue(((ShadowWindowManagerImpl) shadowOf(m.getSystemService(android.view.WindowManager.class))).getViews().contains(Overlay.cur));
    }

    /**
     * Keeps the JsResult it is told about, so a test can read the outcome after a dialog button
     * has been pressed.
     */
    static class Answer implements JsResult.ResultReceiver {
        JsResult got;
        public void onJsResultComplete(JsResult r) { got = r; }
    }

    @Test
    public void pageDialogs() {
        Main m = main();
        WebChromeClient chrome = shadowOf(m.webView).getWebChromeClient();
        Answer a = new Answer();
        JsPromptResult pr = new JsPromptResult(a);
        // Main handles the prompt, so onJsPrompt returns true and shows an EditText filled with
        // the default value; the edited text comes back through pr.
        assertTrue(chrome.onJsPrompt(m.webView, "", "اسمك؟", "مينا", pr));
        AlertDialog d = dialog();
        assertEquals("مينا", ((EditText) shadowOf(d).getView()).getText().toString());
        ((EditText) shadowOf(d).getView()).setText("مارك");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(pr.getResult());
        assertEquals("مارك", pr.getStringResult());
        JsResult cr = new JsPromptResult(new Answer());
        // A confirm closed with the negative button is cancelled; an alert shows its message and
        // confirms on the positive button.
        chrome.onJsConfirm(m.webView, "", "متأكد؟", cr);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((org.robolectric.shadows.ShadowJsResult) org.robolectric.shadow.api.Shadow.extract(cr)).wasCancelled());
        Answer al = new Answer();
        chrome.onJsAlert(m.webView, "", "تم", new JsPromptResult(al));
        assertEquals("تم", shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(al.got.getResult());
    }

    /**
     * FileChooserParams that answer only with the given accept types in open mode; title, filename
     * hint and intent are null.
     */
    static WebChromeClient.FileChooserParams accepts(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() { return types; }
            public int getMode() { return MODE_OPEN; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInput() {
        Main m = main();
        // One-element arrays let the lambda record the last value and the number of calls.
        final Uri[][] got = new Uri[1][];
        final int[] calls = {0};
        ValueCallback<Uri[]> cb = v -> { got[0] = v; calls[0]++; };
        shadowOf(m.webView).getWebChromeClient().onShowFileChooser(m.webView, cb, accepts("image/*"));
        Intent chooser = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri pic = Uri.parse("content://media/external/images/1");
        shadowOf(m).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pic));
        assertEquals(pic, got[0][0]);
        shadowOf(m.webView).getWebChromeClient().onShowFileChooser(m.webView, cb, accepts(".pdf", ""));
        chooser = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(m).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        assertEquals(2, calls[0]);
    }

    /**
     * granted stays null until grant or deny runs, so assertFalse on it also fails, by unboxing
     * null, if neither was called.
     */
    static class Request extends PermissionRequest {
        Boolean granted;
        public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] r) { granted = true; }
        public void deny() { granted = false; }
    }

    @Test
    public void pageMicrophoneRequest() {
        Main m = main();
        Request r = new Request();
        // Without RECORD_AUDIO the page's request is denied and Main asks for the permission; once
        // the app holds it, a new request is granted.
        shadowOf(m.webView).getWebChromeClient().onPermissionRequest(r);
        assertFalse(r.granted);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        r = new Request();
        shadowOf(m.webView).getWebChromeClient().onPermissionRequest(r);
        assertTrue(r.granted);
    }

    /**
     * A GET request with a gesture, in the main frame or a sub-frame, for the WebViewClient's URL
     * checks.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void links() {
        Main m = main();
        android.webkit.WebViewClient c = shadowOf(m.webView).getWebViewClient();
        while (shadowOf(m).getNextStartedActivity() != null) continue;
        // Asset, about, data and blob URLs stay inside the WebView and start nothing; a sub-frame
        // web URL also stays.
        for (String inside : new String[]{"file:///android_asset/a.html", "about:blank", "data:text/html,x", "blob:file:///1"})
            assertFalse(inside, c.shouldOverrideUrlLoading(m.webView, request(inside, true)));
        assertNull(shadowOf(m).getNextStartedActivity());
        assertFalse(c.shouldOverrideUrlLoading(m.webView, request("https://example.org/frame", false)));
        // A main-frame web URL goes out as an ACTION_VIEW intent, and the String overload sends
        // tel: links out the same way.
        assertTrue(c.shouldOverrideUrlLoading(m.webView, request("https://example.org/", true)));
        Intent out = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/", out.getDataString());
        assertTrue(c.shouldOverrideUrlLoading(m.webView, "tel:123"));
        assertEquals("tel:123", shadowOf(m).getNextStartedActivity().getDataString());
    }

    @Test
    public void hourLabel() {
        assertEquals("12 ص", Main.hourLabel(0));
        assertEquals("11 ص", Main.hourLabel(11));
        assertEquals("12 م", Main.hourLabel(12));
        assertEquals("11 م", Main.hourLabel(23));
    }
}
