/*
 * Calls the methods of the page bridge registered as AndroidTTS on a freshly launched Main and
 * checks each visible effect. These cover vibration, MediaStore rows, share intents and the
 * ShareProvider URIs they carry, the clipboard, image picking, the microphone, voice notes,
 * speech, reminders, sounds, widgets and shortcuts. Answers the app sends back to the page are
 * read as the last JavaScript evaluated on the WebView.
 */
package com.valvilio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The page's bridge AndroidTTS: jobs J14 to J33. */
public class BridgeTest extends AppTest {
    /**
     * Arbitrary bytes used as image content; each round trip compares them byte for byte.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /**
     * A data URL in the form the page passes to the image methods, base64 without line breaks.
     */
    static final String B64 = "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP);

    /**
     * Reads a URI fully through the content resolver; for the app's own share URIs this reaches
     * ShareProvider.openFile.
     */
    static byte[] read(Uri u) throws Exception {
        InputStream in = app().getContentResolver().openInputStream(u);
        try { return in.readAllBytes(); } finally { in.close(); }
    }

    /**
     * The latest script the app evaluated in the WebView, which is its most recent callback to the
     * page.
     */
    static String js(Main m) { return shadowOf(m.webView).getLastEvaluatedJavascript(); }

    @Test
    public void vib() {
        Main m = main();
        Vibrator v = m.getSystemService(Vibrator.class);
        // The input "10, 100,200" becomes 0,40,100,200: spaces are tolerated, a leading 0 is added
        // and the 10 comes out as 40.
        bridge(m).vib("10, 100,200");
        assertArrayEquals(new long[]{0, 40, 100, 200}, shadowOf(v).getPattern());
        // A list containing a non-number leaves the previous pattern unchanged.
        bridge(m).vib("50,x");
        assertArrayEquals(new long[]{0, 40, 100, 200}, shadowOf(v).getPattern());
    }

    /** The bytes of the last row the app put in a MediaStore table, and its name. */
    static String[] stored(Uri table) throws Exception {
        Cursor c = app().getContentResolver().query(table, null, null, null, null);
        c.moveToLast();
        Uri u = Uri.withAppendedPath(table, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
        String name = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        c.close();
        // Decoding as ISO-8859-1 maps each byte to one char, so string equality compares raw
        // bytes.
        return new String[]{name, new String(read(u), "ISO-8859-1")};
    }

    @Test
    public void saveText() throws Exception {
        Main m = main();
        // The name is trimmed and ':' becomes '_', and the text is stored as UTF-8.
        assertEquals("ok", bridge(m).saveText("{\"a\":\"ب\"}", " my:backup.json "));
        assertArrayEquals(new String[]{"my_backup.json", new String("{\"a\":\"ب\"}".getBytes("UTF-8"), "ISO-8859-1")}, stored(MediaStore.Downloads.EXTERNAL_CONTENT_URI));
        // A blank name falls back to a fixed default file name.
        assertEquals("ok", bridge(m).saveText("x", "  "));
        assertEquals("shabab-backup.json", stored(MediaStore.Downloads.EXTERNAL_CONTENT_URI)[0]);
    }

    @Test
    public void saveImage() throws Exception {
        Main m = main();
        // '?' becomes '_', and .png is appended when the name has no extension.
        assertEquals("ok", bridge(m).saveImage(B64, "صورة?1"));
        assertArrayEquals(new String[]{"صورة_1.png", new String(PNG, "ISO-8859-1")}, stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // An existing extension is kept whatever its case, and a null data URL returns err.
        assertEquals("ok", bridge(m).saveImage(B64, "b.PNG"));
        assertEquals("b.PNG", stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)[0]);
        assertEquals("err", bridge(m).saveImage(null, "c"));
    }

    /**
     * A share must be a chooser wrapping ACTION_SEND with read permission granted. The same URI
     * must sit in both EXTRA_STREAM and ClipData, the two places the grant reaches.
     */
    static Intent shared(Main m) {
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), send.getClipData().getItemAt(0).getUri());
        return send;
    }

    /**
     * Empties the started-activity queue, so the next check sees only what the call under test
     * started.
     */
    static void drain(Main m) { while (shadowOf(m).getNextStartedActivity() != null) continue; }

    @Test
    public void shareImage() throws Exception {
        Main m = main();
        drain(m);
        // The file name is cleaned as when saving, and the URI is the provider authority plus the
        // encoded name.
        bridge(m).shareImage(B64, "آية:1");
        Intent send = shared(m);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.valvilio.app.img/" + Uri.encode("آية_1.png"), u.toString());
        assertArrayEquals(PNG, read(u));
        // The provider answers type, name and byte size for the shared file.
        assertEquals("image/png", m.getContentResolver().getType(u));
        Cursor c = m.getContentResolver().query(u, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("آية_1.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(PNG.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        // A null image starts no chooser.
        bridge(m).shareImage(null, "x");
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void shareFile() throws Exception {
        Main m = main();
        drain(m);
        byte[] txt = "نص".getBytes("UTF-8");
        // Base64 with DEFAULT flags, which ends in a newline, is still accepted.
        assertTrue(bridge(m).shareFile(Base64.encodeToString(txt, Base64.DEFAULT), "notes.txt", "text/plain"));
        Intent send = shared(m);
        assertEquals("text/plain", send.getType());
        assertArrayEquals(txt, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // An empty name and a null type still share, typed application/octet-stream.
        assertTrue(bridge(m).shareFile(Base64.encodeToString(txt, Base64.DEFAULT), "", null));
        assertEquals("application/octet-stream", shared(m).getType());
        // None of these opens: a '..' path to a file that does exist in the cache root, a name
        // never written, and the bare authority.
        new File(m.getCacheDir(), "secret.txt").createNewFile();
        for (String out : new String[]{"..%2Fsecret.txt", "missing.png", ""}) {
            try { read(Uri.parse("content://com.valvilio.app.img/" + out)); fail(out); } catch (FileNotFoundException expected) {}
        }
    }

    @Test
    public void copyText() {
        Main m = main();
        ClipboardManager cm = m.getSystemService(ClipboardManager.class);
        assertTrue(bridge(m).copyText("المجد لله"));
        assertEquals("المجد لله", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // copyText(null) puts an empty string on the clipboard.
        bridge(m).copyText(null);
        assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pickImage() throws Exception {
        Main m = main();
        bridge(m).pickImage();
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(Main.REQ_PICK, r.requestCode);
        assertEquals("image/*", ((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File f = new File(m.getCacheDir(), "p.bin");
        java.nio.file.Files.write(f.toPath(), PNG);
        // The picked bytes return to the page as a base64 data URL, through window.__v239picked
        // when the page defines it. For this file URI the type is image/jpeg.
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("window.__v239picked&&window.__v239picked('data:image/jpeg;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP) + "')", js(m));
        // A type with quotes in it stays inside the page's string.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("pics", new ShareProvider() {
            @Override public String getType(Uri u) { return "image/png; name='a.png'"; }
        });
        Uri pic = Uri.parse("content://pics/1");
        shadowOf(m.getContentResolver()).registerInputStream(pic, new java.io.ByteArrayInputStream(PNG));
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(pic));
        // The type is placed in the data URL as given, with each quote escaped as \'.
        assertEquals("window.__v239picked&&window.__v239picked('data:image/png; name=\\'a.png\\';base64," + Base64.encodeToString(PNG, Base64.NO_WRAP) + "')", js(m));
    }

    @Test
    public void microphone() {
        Main m = main();
        // micOk is false before any grant, and a denied result calls window.onMicDenied.
        assertFalse(bridge(m).micOk());
        bridge(m).askMic();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        m.onRequestPermissionsResult(Main.REQ_MIC, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.onMicDenied&&window.onMicDenied()", js(m));
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A granted result calls window.onMicGranted, and micOk then reads the real grant.
        m.onRequestPermissionsResult(Main.REQ_MIC, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.onMicGranted&&window.onMicGranted()", js(m));
        assertTrue(bridge(m).micOk());
    }

    @Test
    public void voiceNotes() throws Exception {
        Main m = main();
        Main.Bridge b = bridge(m);
        // Without RECORD_AUDIO, startRec returns perm.
        assertEquals("perm", b.startRec());
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("ok", b.startRec());
        String first = m.recFile;
        // A second startRec while recording still returns ok and keeps the first file, which
        // stopRec then returns.
        assertEquals("ok", b.startRec());
        assertEquals(first, b.stopRec());
        assertTrue(first.matches("rec_\\d+\\.m4a"));
        // stopRec with nothing recording returns an empty string.
        assertEquals("", b.stopRec());
        File rec = new File(m.getFilesDir(), "rec");
        new File(rec, "rec_2.m4a").createNewFile();
        new File(rec, "rec_1.m4a").createNewFile();
        new File(rec, "note.txt").createNewFile();
        new File(m.getFilesDir(), "x.m4a").createNewFile();
        // listRec lists only .m4a files directly in files/rec, sorted by name, and ignores other
        // files and the parent folder.
        assertEquals("[\"rec_1.m4a\",\"rec_2.m4a\"]", b.listRec());
        b.playRec("rec_1.m4a");
        assertTrue(m.recP.isPlaying());
        b.stopRecPlay();
        assertNull(m.recP);
        // A name that climbs out of rec is neither played nor deleted.
        b.playRec("../x.m4a");
        assertNull(m.recP);
        b.delRec("../x.m4a");
        assertTrue(new File(m.getFilesDir(), "x.m4a").exists());
        b.delRec("rec_1.m4a");
        assertEquals("[\"rec_2.m4a\"]", b.listRec());
        // Closing the screen mid-recording and mid-playback lets go of the microphone and players.
        b.startRec(); b.playRec("rec_2.m4a"); b.playSnd("snd_verse");
        // The recorder and players are captured first, so their states can be checked after
        // onDestroy.
        android.media.MediaRecorder recorder = m.rec;
        android.media.MediaPlayer note = m.recP, sound = m.soundPlayer;
        m.onDestroy();
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(note).getState());
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void openUrl() {
        Main m = main();
        drain(m);
        // A null URL starts nothing.
        bridge(m).openUrl(null);
        assertNull(shadowOf(m).getNextStartedActivity());
        // A URL opens an activity with that data and FLAG_ACTIVITY_NEW_TASK.
        bridge(m).openUrl("https://example.org/x");
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals("https://example.org/x", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void setName() {
        Main m = main();
        // The name is trimmed and stored under key n in "popup", and null stores an empty string.
        bridge(m).setName("  مينا ");
        assertEquals("مينا", m.getSharedPreferences("popup", Context.MODE_PRIVATE).getString("n", null));
        bridge(m).setName(null);
        assertEquals("", m.getSharedPreferences("popup", Context.MODE_PRIVATE).getString("n", null));
    }

    @Test
    public void speech() {
        Main m = main();
        Main.Bridge b = bridge(m);
        assertFalse("not before the engine is ready", b.speak("سلام", "{}", "a"));
        // Egyptian Arabic is made available, then init success is delivered by hand, as the engine
        // would deliver it.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "EG"));
        shadowOf(m.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A rate of 2 leaves ttsRate at 1.
        b.setRate(2f);
        assertEquals(1f, b.ttsRate, 0);
        b.setRate(0.8f);
        assertTrue(b.speak("سلام", "{}", "u1'"));
        assertEquals("سلام", shadowOf(m.tts).getLastSpokenText());
        // done removes the quote, parenthesis, semicolon and space, so "u1'); x('" reaches the
        // page as u1x.
        m.done("u1'); x('");
        assertEquals("window.onAndroidTTSDone('u1x')", js(m));
        // stop halts the engine.
        b.stop();
        assertTrue(shadowOf(m.tts).isStopped());
    }

    @Test
    public void longTextIsSpokenInChunks() {
        Main m = main();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "EG"));
        shadowOf(m.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        StringBuilder t = new StringBuilder();
        // 8000 letters with no breaks split into 3500, 3500 and 1000.
        for (int i = 0; i < 8000; i++) t.append('ا');
        assertTrue(bridge(m).speak(t.toString(), "{}", "L"));
        List<String> parts = shadowOf(m.tts).getSpokenTextList();
        assertEquals(3, parts.size());
        assertEquals(3500, parts.get(0).length());
        assertEquals(1000, parts.get(2).length());
        // With breaks, a chunk ends before the last break within 3500 characters. That gives 3000
        // letters, then the space plus 3499 letters (a hard cut at 3500), then the remaining 501
        // letters, the newline and 100 letters.
        String words = t.substring(0, 3000) + " " + t.substring(0, 4000) + "\n" + t.substring(0, 100);
        assertTrue(bridge(m).speak(words, "{}", "W"));
        parts = shadowOf(m.tts).getSpokenTextList();
        assertEquals(3000, parts.get(3).length());
        assertEquals(" " + t.substring(0, 3499), parts.get(4));
        assertEquals(t.substring(0, 501) + "\n" + t.substring(0, 100), parts.get(5));
        String before = js(m);
        // A done for the id W-p0 sends nothing to the page.
        m.done("W-p0");
        assertEquals(before, js(m));
    }

    @Test
    public void reminders() throws Exception {
        Main m = main();
        Main.Bridge b = bridge(m);
        // remSet stores and schedules: remGet shows mass on at minute 30, and an alarm with action
        // rem.mass exists.
        b.remSet("mass", true, 8, 30);
        JSONObject j = new JSONObject(b.remGet());
        assertTrue(j.getJSONObject("mass").getBoolean("on"));
        assertEquals(30, j.getJSONObject("mass").getInt("m"));
        assertFalse(j.getJSONObject("gospel").getBoolean("on"));
        boolean massAlarm = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms(RemindReceiver.class))
            massAlarm |= "rem.mass".equals(shadowOf(a.operation).getSavedIntent().getAction());
        assertTrue(massAlarm);
        NotificationManager nm = m.getSystemService(NotificationManager.class);
        // remTest posts the chosen reminder's notification right away.
        b.remTest("gospel");
        assertEquals("✝ إنجيل النهارده", shadowOf(nm).getNotification(3040).extras.getString("android.title"));
        // An unknown key posts nothing, so the count stays 1.
        b.remTest("bogus");
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void dailyReading() throws Exception {
        Main m = main();
        Main.Bridge b = bridge(m);
        // dutySet2 takes on, start and end, and dutyStatus reports them back.
        b.dutySet2(true, 22, 2);
        JSONObject s = new JSONObject(b.dutyStatus());
        assertTrue(s.getBoolean("on"));
        assertEquals(22, s.getInt("start"));
        assertEquals(2, s.getInt("end"));
        assertFalse(b.dutyIsDone());
        // dutyDone marks today read, which both dutyIsDone and dutyStatus show.
        b.dutyDone();
        assertTrue(b.dutyIsDone());
        assertTrue(new JSONObject(b.dutyStatus()).getBoolean("done"));
        // dutySet(false, 30) turns the duty off; start then reads 9 while end keeps 2.
        b.dutySet(false, 30);
        s = new JSONObject(b.dutyStatus());
        assertFalse(s.getBoolean("on"));
        assertEquals(9, s.getInt("start"));
        assertEquals(2, s.getInt("end"));
    }

    @Test
    public void sounds() {
        Main m = main();
        // playSnd plays a raw resource by name, and stopSnd releases it and clears the field.
        bridge(m).playSnd("snd_verse");
        assertEquals(R.raw.snd_verse, shadowOf(m.soundPlayer).getSourceResId());
        assertTrue(m.soundPlayer.isPlaying());
        bridge(m).stopSnd();
        assertNull(m.soundPlayer);
        // An unknown sound name leaves no player.
        bridge(m).playSnd("no_such_sound");
        assertNull(m.soundPlayer);
    }

    @Test
    public void clearNotifs() {
        Main m = main();
        // clearNotifs removes both the reminder and the verse notification.
        Remind.post(m, "agpeya");
        Verses.post(m);
        NotificationManager nm = m.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(nm).size());
        bridge(m).clearNotifs();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void welcomeHymnSwitch() {
        Main m = main();
        // The welcome hymn switch starts on and keeps the value set.
        assertTrue(bridge(m).welGet());
        bridge(m).welSet(false);
        assertFalse(bridge(m).welGet());
    }

    @Test
    public void wdState() {
        Main m = main();
        // wdState pushes JSON to the streak widget, whose lines show the numbers in Arabic-Indic
        // digits.
        int id = shadowOf(AppWidgetManager.getInstance(m)).createWidget(StreakWidget.class, R.layout.wd_line);
        bridge(m).wdState("{\"streak\":12,\"today\":2}");
        View v = shadowOf(AppWidgetManager.getInstance(m)).getViewFor(id);
        assertEquals("🔥 ١٢ أيام ورا بعض", text(v, R.id.wd_v));
        assertEquals("صلّيت النهارده ٢ · افتح البرنامج", text(v, R.id.wd_r));
    }

    @Test
    public void addWidget() {
        Main m = main();
        // Without pin support, addWidget shows a dialog instead of pinning.
        shadowOf(AppWidgetManager.getInstance(m)).setRequestPinAppWidgetSupported(false);
        bridge(m).addWidget();
        assertEquals("أضف الويدجت", shadowOf(dialog()).getTitle().toString());
        shadowOf(AppWidgetManager.getInstance(m)).setRequestPinAppWidgetSupported(true);
        // With pin support, it lists 19 choices; picking the last one shows no toast.
        bridge(m).addWidget();
        CharSequence[] names = shadowOf(dialog()).getItems();
        assertEquals(19, names.length);
        assertTrue(names[18].toString().endsWith("شغّل الكل"));
        shadowOf(dialog()).clickOnItem(18);
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addShortcut() {
        Main m = main();
        ShortcutManager sm = m.getSystemService(ShortcutManager.class);
        // Without shortcut pinning, a dialog appears; with it, a pinned shortcut with id app_main
        // is requested.
        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        bridge(m).addShortcut();
        assertEquals("اختصار على الشاشة الرئيسية", shadowOf(dialog()).getTitle().toString());
        shadowOf(sm).setIsRequestPinShortcutSupported(true);
        bridge(m).addShortcut();
        assertEquals("app_main", sm.getPinnedShortcuts().get(0).getId());
        assertEquals("شباب المسيح", sm.getPinnedShortcuts().get(0).getShortLabel().toString());
    }
}
