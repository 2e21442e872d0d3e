/*
 * Runs a single-screen app whose interface is the bundled index.html page in a WebView, and gives
 * that page device features through the Bridge object registered as "AndroidTTS", plus an SxDl
 * object. Native results go back to the page by evaluating global window functions such as
 * onMicGranted, onAndroidTTSDone, __goW, __v239picked and __v239back, each guarded so that a
 * missing function is skipped. A floating bell view opens a native menu for the daily alarm and
 * the hourly verses, which are handled by Alarm and Verses, and it wiggles on a timer that runs
 * only while the activity is resumed. Activity fields hold the recorder, the players and the
 * pending file-chooser callback that the page's calls and the lifecycle methods share. A "go"
 * extra on a launching intent reaches the page through polling until the page reports that it is
 * ready.
 */
package com.valvilio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * One activity hosts the whole UI. It also owns every native resource the page can start, so its
 * lifecycle methods are where those resources are stopped.
 */
public class Main extends Activity {
    WebView webView;
    TextToSpeech tts;
    /**
     * Volatile because the TextToSpeech init listener writes it and the Bridge reads it from the
     * WebView's JavaScript thread, so a plain field could leave a stale false visible there.
     */
    volatile boolean ttsReady = false;
    /**
     * Holds the WebView callback between onShowFileChooser and onActivityResult(REQ_FILE). It must
     * be answered exactly once and then cleared, or the page's file input stays stuck.
     */
    ValueCallback<Uri[]> filePathCallback = null;
    /**
     * These request codes tell permission and activity results apart. Code 5, used for the
     * notification request in onCreate, is not one of them, so its result is ignored.
     */
    static final int REQ_FILE = 4501, REQ_MIC = 4502, REQ_STORE = 4503, REQ_PICK = 4504;
    /**
     * Time of the last back press that fell through to the exit prompt. A second such press within
     * 2200 ms finishes the activity.
     */
    long lastBack = 0;
    /**
     * Only one recorder exists at a time. startRec sets it, stopRec or a failure clears it, and
     * recFile keeps the bare file name of the current or last recording.
     */
    MediaRecorder rec = null;
    String recFile = null;
    MediaPlayer recP = null;
    /**
     * The handler is made on the UI thread when the activity is constructed, so bellTick always
     * runs on the main looper and may touch bellView.
     */
    Handler bellHandler = new Handler();
    boolean bellOn = false;
    TextView bellView;
    MediaPlayer welcomePlayer;
    MediaPlayer soundPlayer;

    /**
     * Below API 23 permissions are granted at install time, so true is returned. Any exception
     * from the check also counts as granted rather than blocking the caller.
     */
    boolean hasPerm(String p) {
        try {
            if (Build.VERSION.SDK_INT < 23) return true;
            return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return true; }
    }

    boolean ensureMic() { return hasPerm(Manifest.permission.RECORD_AUDIO); }

    /**
     * Asks only when the permission is missing. The answer arrives in onRequestPermissionsResult
     * under REQ_MIC and is forwarded to the page there.
     */
    void requestMic() {
        try {
            if (Build.VERSION.SDK_INT >= 23 && !ensureMic())
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        } catch (Throwable t) {}
    }

    /**
     * On API 33 and up, READ_MEDIA_IMAGES is requested without first checking it. Below 33, only
     * the storage permissions not yet held are asked for, and nothing is requested if both are
     * held.
     */
    void requestStore() {
        try {
            if (Build.VERSION.SDK_INT < 23) return;
            java.util.ArrayList<String> need = new java.util.ArrayList<String>();
            if (Build.VERSION.SDK_INT >= 33) {
                need.add(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                if (!hasPerm(Manifest.permission.WRITE_EXTERNAL_STORAGE)) need.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!hasPerm(Manifest.permission.READ_EXTERNAL_STORAGE)) need.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (need.size() > 0) requestPermissions(need.toArray(new String[0]), REQ_STORE);
        } catch (Throwable t) {}
    }

    /**
     * Drops everything up to and including the first comma, so a data URL like
     * "data:image/png;base64,AAAA" decodes only "AAAA", while plain base64 with no comma is
     * decoded whole. Null or malformed input is caught and gives null.
     */
    byte[] dec(String d) {
        try {
            int c = d.indexOf(',');
            if (c >= 0) d = d.substring(c + 1);
            return android.util.Base64.decode(d, Base64.DEFAULT);
        } catch (Throwable t) { return null; }
    }

    /**
     * Builds the display name first. A blank name becomes the default, ".png" is appended when
     * missing, and then the characters \ / : * ? " < > | become underscores, so "my:pic" becomes
     * "my:pic.png" and then "my_pic.png". Returns a content URI string from MediaStore, a file URI
     * from the fallback, or null if both fail.
     */
    String storeImg(byte[] b, String fn) {
        String name = (fn == null || fn.trim().length() == 0) ? "shabab.png" : fn.trim();
        if (!name.toLowerCase().endsWith(".png")) name = name + ".png";
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= 29) {
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Shabab");
                // On API 29 and up, IS_PENDING keeps the entry hidden until the bytes are written.
                // It is cleared once they are.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // If the output stream cannot be opened, the empty row just inserted is deleted before
            // falling through to the file fallback, so no blank gallery entry is left behind.
            if (u != null) {
                OutputStream os = getContentResolver().openOutputStream(u);
                if (os != null) {
                    os.write(b); os.flush(); os.close();
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues ready = new ContentValues(); ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        getContentResolver().update(u, ready, null, null);
                    }
                    return u.toString();
                }
                getContentResolver().delete(u, null, null);
            }
        } catch (Throwable t) {}
        // Fallback path, reached when MediaStore insertion returned null or threw. On API 29 and
        // up it writes into the app's own external pictures folder; below that it writes into the
        // shared Pictures folder, which is why saveImage checks write permission on those versions
        // before calling.
        try {
            File dir;
            if (Build.VERSION.SDK_INT >= 29) dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Shabab");
            else dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shabab");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, name);
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(b); fo.flush(); fo.close();
            // The scan registers the new file with the media database so galleries can list it. A
            // failure here does not undo the write.
            try { MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, new String[]{"image/png"}, null); } catch (Throwable t2) {}
            return Uri.fromFile(f).toString();
        } catch (Throwable t) { return null; }
    }

    /**
     * Recordings live in a "rec" folder under internal storage, created on first use, so no
     * storage permission is needed to record or list them.
     */
    File recDir() {
        File d = new File(getFilesDir(), "rec");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Resolves a page-supplied name inside recDir and returns null unless the canonical result
     * lies strictly below the folder. For example "../x" resolves outside and is refused, and ""
     * or null resolves to the folder itself, which fails the separator-suffixed prefix test and
     * also gives null.
     */
    private File recPath(String fn) {
        File base = recDir();
        File f = new File(base, fn == null ? "" : fn);
        try {
            if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) return null;
        } catch (java.io.IOException e) { return null; }
        return f;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Only the first result is looked at, which matches the single-permission mic request. For
        // REQ_STORE the page is told regardless of the outcome and must recheck for itself.
        final boolean ok = (res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
        try {
            // Posted to the UI thread because evaluateJavascript has to run on the WebView's
            // thread.
            if (code == REQ_MIC) runOnUiThread(new Runnable() { public void run() {
                try { if (webView != null) webView.evaluateJavascript(ok ? "window.onMicGranted&&window.onMicGranted()" : "window.onMicDenied&&window.onMicDenied()", null); } catch (Throwable t) {}
            }});
            else if (code == REQ_STORE) runOnUiThread(new Runnable() { public void run() {
                try { if (webView != null) webView.evaluateJavascript("window.onStoreGranted&&window.onStoreGranted()", null); } catch (Throwable t) {}
            }});
        } catch (Throwable t) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this activity window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = new WebView(this);
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        wrap.addView(webView);
        bellView = new TextView(this);
        bellView.setText("\uD83D\uDD14");
        bellView.setTextSize(20f);
        bellView.setGravity(android.view.Gravity.CENTER);
        bellView.setBackgroundColor(0x99FFFFFF);
        final Context ctx = this;
        final Main act = this;
        // 44 dp converted to pixels for the square bell, so a density of 2.75 gives (int)121.0 =
        // 121 px. The bottom margin uses the same conversion, but the left margin is a raw 12 px.
        int sz = (int)(44 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout.LayoutParams blp = new android.widget.FrameLayout.LayoutParams(sz, sz, android.view.Gravity.BOTTOM|android.view.Gravity.LEFT);
        blp.setMargins(12, 0, 0, (int)(16 * getResources().getDisplayMetrics().density));
        bellView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { openMenu(); }
        });
        // A long press fires the alarm at once through Alarm.fire and shows its returned text.
        // When Alarm reports the channel as silenced on API 26 and up, it also opens that
        // channel's system settings so the user can re-enable it.
        bellView.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            public boolean onLongClick(android.view.View v) {
                String r = Alarm.fire(act, null);
                android.widget.Toast.makeText(act, r, android.widget.Toast.LENGTH_LONG).show();
                if (Alarm.channelSilenced(act) && Build.VERSION.SDK_INT >= 26) {
                    try {
                        Intent i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, act.getPackageName());
                        i.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, Alarm.CH);
                        act.startActivity(i);
                    } catch (Exception e) {}
                }
                return true;
            }
        });
        wrap.addView(bellView, blp);
        setContentView(wrap);
        startBell();
        // The notification permission is requested on API 33 and up under code 5, which
        // onRequestPermissionsResult does not act on.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 5);
        // Runs on every creation, so channel setup, both schedules, the reminders and the overlay
        // prompt are all refreshed each time the activity is rebuilt. The channel call comes first
        // in this sequence.
        Alarm.channel(this); Alarm.schedule(this); Verses.schedule(this); Remind.all(this); Alarm.askOverlay(this);
        // These settings let the local asset page run scripts, keep localStorage, read other file
        // URLs and start audio without a user tap.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        webView.setWebChromeClient(new WebChromeClient() {
            // Replaces the WebView's built-in prompt with a right-aligned, multi-line native
            // dialog. The dialog cannot be dismissed without a button, so res always gets confirm
            // or cancel, and an exception while building it cancels. Returning true tells the
            // WebView that the result will be delivered asynchronously.
            @Override
            public boolean onJsPrompt(WebView v, String url, final String msg, String def, final JsPromptResult res) {
                try {
                    final EditText inp = new EditText(ctx);
                    inp.setText(def == null ? "" : def);
                    inp.setMinLines(3);
                    inp.setGravity(android.view.Gravity.RIGHT|android.view.Gravity.TOP);
                    new AlertDialog.Builder(ctx).setMessage(msg).setView(inp).setCancelable(false)
                        .setPositiveButton("\u062D\u0641\u0638", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ res.confirm(inp.getText().toString()); } })
                        .setNegativeButton("\u0625\u0644\u063A\u0627\u0621", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ res.cancel(); } })
                        .show();
                    return true;
                } catch (Exception e) { res.cancel(); return true; }
            }
            // Same pattern as the prompt: a non-cancelable dialog whose two buttons map to confirm
            // and cancel, with cancel used if the dialog cannot be shown.
            @Override
            public boolean onJsConfirm(WebView v, String url, String msg, final JsResult res) {
                try {
                    new AlertDialog.Builder(ctx).setMessage(msg).setCancelable(false)
                        .setPositiveButton("\u062A\u0645\u0627\u0645", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ res.confirm(); } })
                        .setNegativeButton("\u0625\u0644\u063A\u0627\u0621", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ res.cancel(); } })
                        .show();
                    return true;
                } catch (Exception e) { res.cancel(); return true; }
            }
            @Override
            public boolean onJsAlert(WebView v, String url, String msg, final JsResult res) {
                try {
                    new AlertDialog.Builder(ctx).setMessage(msg).setCancelable(false)
                        .setPositiveButton("\u062A\u0645\u0627\u0645", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ res.confirm(); } })
                        .show();
                    return true;
                } catch (Exception e) { res.cancel(); return true; }
            }
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                try {
                    if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                    filePathCallback = cb;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    boolean imgOnly = true;
                    try {
                        String[] ts = params.getAcceptTypes();
                        if (ts != null) for (String t : ts) { String tt = (t == null) ? "" : t.trim(); if (tt.length() > 0 && tt.indexOf("image") < 0) imgOnly = false; }
                    } catch (Throwable t) {}
                    i.setType(imgOnly ? "image/*" : "*/*");
                    startActivityForResult(Intent.createChooser(i, imgOnly ? "\u0627\u062E\u062A\u0627\u0631 \u0635\u0648\u0631\u0629" : "\u0627\u062E\u062A\u0627\u0631 \u0645\u0644\u0641"), REQ_FILE);
                    return true;
                } catch (Throwable t) { return false; }
            }
            // Grants every requested resource unless audio capture is among them and the app lacks
            // RECORD_AUDIO. In that case the whole request is denied and the mic permission is
            // asked for, so the page has to repeat its request after onMicGranted.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        String[] rs = request.getResources(); boolean grant = true;
                        for (int i = 0; i < rs.length; i++) {
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(rs[i])) {
                                if (!ensureMic()) { grant = false; requestMic(); }
                            }
                        }
                        if (grant) request.grant(rs); else request.deny();
                    } catch (Throwable t) { try { request.deny(); } catch (Throwable t2) {} }
                }});
            }
        });
        // Only main-frame navigations are checked; subframe loads proceed inside the WebView.
        // openExternal keeps local schemes in the WebView and sends every other URL to an outside
        // app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest r) {
                if (!r.isForMainFrame()) return false;
                return openExternal(r.getUrl().toString());
            }
            // Older WebViews call only this string overload, which has no frame information, so
            // every URL goes through openExternal.
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView v, String url) { return openExternal(url); }
        });
        // Initialisation is asynchronous, so speak returns false until onInit has reported
        // success.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                Main.this.ttsReady = (status == TextToSpeech.SUCCESS);
            }
        });
        // onDone and both onError forms go to done, so the page gets a completion callback even
        // when speech fails.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {}
            public void onDone(String id) { Main.this.done(id); }
            public void onError(String id) { Main.this.done(id); }
            public void onError(String id, int code) { Main.this.done(id); }
        });
        // The page refers to these objects by these exact global names, so renaming either breaks
        // its calls.
        webView.addJavascriptInterface(new Bridge(), "AndroidTTS");
        webView.addJavascriptInterface(new SxDl(this), "SxDl");
        webView.loadUrl("file:///android_asset/index.html");
        // The launching intent may carry a "go" target. Later intents arrive through onNewIntent
        // instead.
        handleGo(getIntent());
        // The welcome sound plays only on a fresh start, not after recreation with saved state,
        // and only while the "wel" preference is true. It defaults to true and the page changes it
        // through welSet.
        if (savedInstanceState == null && getSharedPreferences("app", MODE_PRIVATE).getBoolean("wel", true)) welcome();
    }

    /**
     * Removing pending ticks before posting keeps a single chain running when this is called more
     * than once, as in onCreate followed by onResume. The first wiggle comes 1200 ms later, then
     * one every 3200 ms.
     */
    void startBell() {
        bellOn = true;
        bellHandler.removeCallbacks(bellTick);
        bellHandler.postDelayed(bellTick, 1200);
    }

    void stopBell() { bellOn = false; bellHandler.removeCallbacks(bellTick); }

    final Runnable bellTick = new Runnable() {
        public void run() {
            if (!bellOn || bellView == null) return;
            try {
                // The pivot is at the horizontal centre and 20% down from the top, so the view
                // swings from near its top edge. The swing lasts 700 ms and goes 0, 15, -15, 10,
                // -10, 0 degrees.
                bellView.setPivotX(bellView.getWidth() / 2f);
                bellView.setPivotY(bellView.getHeight() * 0.2f);
                android.animation.ObjectAnimator a = android.animation.ObjectAnimator.ofFloat(bellView, "rotation", 0f, 15f, -15f, 10f, -10f, 0f);
                a.setDuration(700);
                a.start();
            } catch (Throwable t) {}
            bellHandler.postDelayed(this, 3200);
        }
    };

    /* رنة الافتتاح: ترنيمة عند فتح البرنامج مع رفع الصوت تدريجياً. يحترم الوضع الصامت وصوت الوسائط المقفول */
    void welcome() {
        // The player starts at volume 0 and the Runnable below raises it every 80 ms for 25 steps.
        // Step 1 gives 0.024, step 13 gives 0.312 and step 25 reaches the 0.6 cap, about two
        // seconds in all.
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) return;
            welcomePlayer = new MediaPlayer();
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.hymn);
            welcomePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            welcomePlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            welcomePlayer.setVolume(0, 0);
            welcomePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mp) { stopWelcome(); } });
            welcomePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer mp, int w, int e) { stopWelcome(); return true; } });
            welcomePlayer.prepare();
            welcomePlayer.start();
            final int[] step = {0};
            final Handler h = new Handler();
            h.post(new Runnable() { public void run() {
                // stopWelcome nulls the field, so a release from onPause or on completion also
                // ends this fade loop on its next tick.
                if (welcomePlayer == null) return;
                step[0]++;
                float v = Math.min(1f, step[0] / 25f) * 0.6f;
                try { welcomePlayer.setVolume(v, v); } catch (Throwable t) { return; }
                if (step[0] < 25) h.postDelayed(this, 80);
            }});
        } catch (Throwable t) { stopWelcome(); }
    }

    /**
     * Called on completion, on error, from onPause and from onDestroy. Release failures are
     * ignored, and the field is cleared either way.
     */
    void stopWelcome() {
        try { if (welcomePlayer != null) welcomePlayer.release(); } catch (Throwable t) {}
        welcomePlayer = null;
    }

    void done(String id) {
        // Ids containing "-p" mark the non-final chunks queued by speak, so the page gets one
        // callback per text, sent when its last chunk ends.
        if (id != null && id.contains("-p")) return;
        String safe = "";
        // Characters outside letters, digits and _ - . : are removed so the id cannot break out of
        // the quoted JavaScript literal; "a'b c" becomes "abc". speak applies the same filter when
        // it sets the id.
        if (id != null) safe = id.replaceAll("[^A-Za-z0-9_\\-.:]", "");
        final String t = safe;
        runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null) webView.evaluateJavascript("window.onAndroidTTSDone('" + t + "')", null);
            }
        });
    }

    /* تحويل الساعة (0-23) لنص عربي: 5 ص / 9 م */
    static String hourLabel(int h) {
        // Converts 0-23 to a 12-hour label with one suffix for 0-11 and the other for 12-23. 0
        // gives 12 with the first suffix, 12 gives 12 with the second, and 17 gives 5 with the
        // second.
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        return h12 + (h < 12 ? " \u0635" : " \u0645");
    }

    /**
     * A new target replaces any pending one and cancels the previous poll chain, so only the
     * latest target is delivered.
     */
    void handleGo(Intent it) {
        if (it == null) return;
        String go = null;
        try { go = it.getStringExtra("go"); } catch (Throwable t) {}
        if (go == null || go.length() == 0) return;
        pendingGo = go;
        goHandler.removeCallbacksAndMessages(null);
        pollGo(0);
    }

    /**
     * Non-null while a target is still waiting for the page. pollGo clears it on success or when
     * it gives up.
     */
    String pendingGo = null;
    final Handler goHandler = new Handler();

    /**
     * Posts a check every 400 ms. Attempts 0 to 60, which is 61 checks over about 24 seconds, run
     * before the target is dropped. The script returns '0' until the root element has class
     * ready216 and window.__goW exists; otherwise it returns __goW's result.
     */
    void pollGo(final int attempt) {
        if (pendingGo == null) return;
        if (attempt > 60) { pendingGo = null; return; }
        goHandler.postDelayed(new Runnable() { public void run() {
            if (pendingGo == null || webView == null) return;
            // escape the value so it stays inside the JS string literal
            String arg = pendingGo.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            String js = "(function(){try{if(!document.documentElement.classList.contains('ready216')||!window.__goW)return '0';return String(window.__goW('" + arg + "'))}catch(e){return '0'}})()";
            try { webView.evaluateJavascript(js, new ValueCallback<String>() { public void onReceiveValue(String r) {
                // evaluateJavascript returns a JSON-encoded value, so a string result arrives
                // quoted, as "\"true\"", and the check looks for "true" anywhere in it. Any other
                // answer schedules the next attempt.
                if (r != null && r.indexOf("true") >= 0) { pendingGo = null; } else { pollGo(attempt + 1); }
            }}); } catch (Throwable t) { pollGo(attempt + 1); }
        }}, 400);
    }

    @Override
    public void onNewIntent(Intent it) { super.onNewIntent(it); try { setIntent(it); } catch (Throwable t) {} handleGo(it); }

    /**
     * The item order sets which action runs: 0 is the daily alarm, 1 the verse hours, 2 a test
     * verse now, and 3 stop. Item 3 is added only while verses are on, so the final else branch
     * can only be reached then.
     */
    void openMenu() {
        final java.util.ArrayList<String> items = new java.util.ArrayList<String>();
        items.add("\uD83D\uDD14 \u062A\u0646\u0628\u064A\u0647 \u064A\u0648\u0645\u064A \u0641\u064A \u0648\u0642\u062A \u0648\u0627\u062D\u062F (\u0628\u0627\u0644\u062A\u0631\u0646\u064A\u0645\u0629)");
        items.add("\u271D \u0622\u064A\u0627\u062A \u0648\u062A\u0623\u0645\u0644\u0627\u062A \u0628\u0627\u0644\u0633\u0627\u0639\u0629" + (Verses.on(this) ? " (\u0634\u063A\u0627\u0644\u0629 \u0645\u0646 " + hourLabel(Verses.sh(this)) + " \u0644\u0640 " + hourLabel(Verses.eh(this)) + ")" : ""));
        items.add("\u062C\u0631\u0651\u0628 \u0622\u064A\u0629 \u062F\u0644\u0648\u0642\u062A\u064A");
        if (Verses.on(this)) items.add("\u0625\u064A\u0642\u0627\u0641 \u0627\u0644\u0622\u064A\u0627\u062A");
        final String[] arr = items.toArray(new String[0]);
        final Activity act = this;
        new AlertDialog.Builder(this).setTitle("\u0627\u0644\u062A\u0646\u0628\u064A\u0647\u0627\u062A")
            .setItems(arr, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w) {
                if (w == 0) openAlarm();
                else if (w == 1) pickStart();
                else if (w == 2) Verses.post(act);
                else { Verses.save(act, false, Verses.sh(act), Verses.eh(act), Verses.step(act)); Verses.cancel(act); android.widget.Toast.makeText(act, "\u062A\u0645 \u0625\u064A\u0642\u0627\u0641 \u0627\u0644\u0622\u064A\u0627\u062A", android.widget.Toast.LENGTH_SHORT).show(); }
            }}).show();
    }

    /**
     * On API 26 and up it asks the launcher to pin a shortcut to this activity, with WdReceiver
     * (request code 778) as the broadcast sent on success. When pinning is unsupported or throws,
     * a dialog with manual instructions is shown instead.
     */
    void askShortcut() {
        boolean ok = false;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                android.content.pm.ShortcutManager sm = (android.content.pm.ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE);
                if (sm != null && sm.isRequestPinShortcutSupported()) {
                    Intent it = new Intent(this, Main.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                    android.content.pm.ShortcutInfo si = new android.content.pm.ShortcutInfo.Builder(this, "app_main")
                        .setShortLabel(getString(R.string.app_name)).setLongLabel(getString(R.string.app_name))
                        .setIcon(android.graphics.drawable.Icon.createWithResource(this, R.mipmap.ic_launcher)).setIntent(it).build();
                    PendingIntent pinned = PendingIntent.getBroadcast(this, 778, new Intent(this, WdReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    sm.requestPinShortcut(si, pinned.getIntentSender()); ok = true;
                }
            }
        } catch (Throwable t) { ok = false; }
        if (!ok) new AlertDialog.Builder(this).setTitle("\u0627\u062E\u062A\u0635\u0627\u0631 \u0639\u0644\u0649 \u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0631\u0626\u064A\u0633\u064A\u0629")
            .setMessage("\u0627\u0644\u0645\u0648\u0628\u0627\u064A\u0644 \u062F\u0647 \u0645\u0634 \u0628\u064A\u062F\u0639\u0645 \u0627\u0644\u0625\u0636\u0627\u0641\u0629 \u0645\u0646 \u062C\u0648\u0647 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062C.\n\u0627\u0636\u063A\u0637 \u0645\u0637\u0648\u0651\u0644 \u0639\u0644\u0649 \u0623\u064A\u0642\u0648\u0646\u0629 \u00AB\u0634\u0628\u0627\u0628 \u0627\u0644\u0645\u0633\u064A\u062D\u00BB \u0641\u064A \u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0628\u0631\u0627\u0645\u062C\u060C \u0648\u0627\u0633\u062D\u0628\u0647\u0627 \u0644\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0631\u0626\u064A\u0633\u064A\u0629.")
            .setPositiveButton("\u062A\u0645\u0627\u0645", null).show();
    }

    /**
     * names and cls are parallel arrays of 19 entries, and the tapped index chooses the widget
     * class. Adding or reordering a widget means changing both arrays at the same position.
     */
    void askWidget() {
        final String[] names = new String[]{"\uD83C\uDF05 \u0622\u064A\u0629 \u0627\u0644\u064A\u0648\u0645","\uD83D\uDE4F \u0635\u0644\u0627\u0629 \u0627\u0644\u0646\u0647\u0627\u0631\u062F\u0647","\uD83D\uDD4A\uFE0F \u0642\u0648\u0644 \u0627\u0644\u064A\u0648\u0645","\u2328 \u0627\u062E\u062A\u0635\u0627\u0631\u0627\u062A \u0634\u0628\u0627\u0628 \u0627\u0644\u0645\u0633\u064A\u062D","\uD83C\uDF05 \u0648\u062C\u0628\u0629 \u0627\u0644\u064A\u0648\u0645 \u0643\u0627\u0645\u0644\u0629","\uD83D\uDCD6 \u0622\u064A\u0629 \u0641\u064A \u0633\u0637\u0631","\u26EA \u0639\u062F\u0651\u0627\u062F \u0627\u062C\u062A\u0645\u0627\u0639 \u0627\u0644\u0623\u062D\u062F","\u23F0 \u0622\u064A\u0629 \u0627\u0644\u0633\u0627\u0639\u0629","\uD83C\uDFB2 \u0622\u064A\u0629 \u0639\u0634\u0648\u0627\u0626\u064A\u0629","\uD83D\uDE4F \u0635\u0644\u0651\u064A \u062F\u0644\u0648\u0642\u062A\u064A","\uD83D\uDCAC \u0643\u0644\u0645\u0629 \u0644\u064A\u0643","\uD83E\uDE9F \u0622\u064A\u0629 \u0634\u0641\u0627\u0641\u0629","\uD83C\uDFB5 \u062A\u0631\u0646\u064A\u0645\u0629 \u0628\u0636\u063A\u0637\u0629","\uD83D\uDCDC \u0633\u0646\u0643\u0633\u0627\u0631 \u0627\u0644\u064A\u0648\u0645","\uD83D\uDD25 \u0633\u0644\u0633\u0644\u0629 \u0627\u0644\u0623\u064A\u0627\u0645","\u23F3 \u0627\u0644\u0635\u0644\u0627\u0629 \u0627\u0644\u062C\u0627\u064A\u0629","\uD83C\uDF89 \u0623\u0639\u064A\u0627\u062F \u0648\u0645\u0646\u0627\u0633\u0628\u0627\u062A","\uD83D\uDE0A \u0627\u0644\u0645\u0634\u0627\u0639\u0631","\u25B6\uFE0F \u0634\u063A\u0651\u0644 \u0627\u0644\u0643\u0644"};
        final Class[] cls = new Class[]{VerseWidget.class, PrayerWidget.class, SayingWidget.class, ShortcutsWidget.class, MealWidget.class, LineWidget.class, SunWidget.class, HourVerseWidget.class, RandVerseWidget.class, QuickPrayWidget.class, EncourWidget.class, ClearVerseWidget.class, HymnWidget.class, SynaxWidget.class, StreakWidget.class, NextPrayerWidget.class, FeastWidget.class, MoodWidget.class, AllWidget.class};
        boolean ok = false;
        // Pinning support is checked before the list appears. Without it, only the instruction
        // dialog is shown and the method returns.
        try { if (Build.VERSION.SDK_INT >= 26) ok = AppWidgetManager.getInstance(this).isRequestPinAppWidgetSupported(); } catch (Throwable t) { ok = false; }
        if (!ok) { new AlertDialog.Builder(this).setTitle("\u0623\u0636\u0641 \u0627\u0644\u0648\u064A\u062F\u062C\u062A")
            .setMessage("\u0627\u0644\u0645\u0648\u0628\u0627\u064A\u0644 \u062F\u0647 \u0645\u0634 \u0628\u064A\u062F\u0639\u0645 \u0627\u0644\u0625\u0636\u0627\u0641\u0629 \u0645\u0646 \u062C\u0648\u0647 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062C.\n\u0627\u0641\u062A\u062D \u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0631\u0626\u064A\u0633\u064A\u0629\u060C \u0627\u0636\u063A\u0637 \u0645\u0637\u0648\u0651\u0644 \u0639\u0644\u0649 \u0645\u0643\u0627\u0646 \u0641\u0627\u0636\u064A\u060C \u0627\u062E\u062A\u0627\u0631 \u00AB\u0627\u0644\u0648\u064A\u062F\u062C\u062A\u0633\u00BB\u060C \u0648\u0628\u0639\u062F\u064A\u0646 \u00AB\u0634\u0628\u0627\u0628 \u0627\u0644\u0645\u0633\u064A\u062D\u00BB\u060C \u0648\u0627\u0633\u062D\u0628 \u0627\u0644\u0648\u064A\u062F\u062C\u062A \u0627\u0644\u0644\u064A \u0639\u0627\u064A\u0632\u0647.")
            .setPositiveButton("\u062A\u0645\u0627\u0645", null).show(); return; }
        new AlertDialog.Builder(this).setTitle("\u0623\u0636\u0641 \u0648\u064A\u062F\u062C\u062A \u0644\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0631\u0626\u064A\u0633\u064A\u0629")
            .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int which) {
                try {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(Main.this);
                    ComponentName cn = new ComponentName(Main.this, cls[which]);
                    Intent it = new Intent(Main.this, WdReceiver.class);
                    // On success the launcher sends this broadcast to WdReceiver. Request code 777
                    // keeps it separate from the shortcut's 778 PendingIntent.
                    PendingIntent op = PendingIntent.getBroadcast(Main.this, 777, it, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (Build.VERSION.SDK_INT >= 26) mgr.requestPinAppWidget(cn, null, op);
                } catch (Throwable t) { android.widget.Toast.makeText(Main.this, "\u0645\u0634 \u0642\u0627\u062F\u0631 \u0623\u0636\u064A\u0641 \u0627\u0644\u0648\u064A\u062F\u062C\u062A \u0645\u0646 \u0647\u0646\u0627. \u0627\u0636\u063A\u0637 \u0645\u0637\u0648\u0651\u0644 \u0639\u0644\u0649 \u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0631\u0626\u064A\u0633\u064A\u0629 \u0648\u0627\u062E\u062A\u0627\u0631 \u00AB\u0627\u0644\u0648\u064A\u062F\u062C\u062A\u0633\u00BB.", android.widget.Toast.LENGTH_LONG).show(); }
            }}).show();
    }

    /**
     * Inclusive range of labels, so hours(5, 23) has 23 - 5 + 1 = 19 entries. Position i is hour
     * from + i, which pickStart relies on to turn list positions back into hours.
     */
    String[] hours(int from, int to) {
        int n = to - from + 1;
        String[] out = new String[n];
        for (int i = 0; i < n; i++) out[i] = hourLabel(from + i);
        return out;
    }

    /**
     * Chains three dialogs: start hour, end hour and interval. The end list begins at the chosen
     * start, so the end hour is the start plus the tapped position; start 6 with the third entry
     * gives end 8. The interval is position + 1 hours, that is 1, 2 or 3.
     */
    void pickStart() {
        final Activity act = this;
        new AlertDialog.Builder(this).setTitle("\u062A\u0628\u062F\u0623 \u0645\u0646 \u0627\u0644\u0633\u0627\u0639\u0629 \u0643\u0627\u0645\u061F")
            .setItems(hours(0, 23), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, final int sIdx) {
                new AlertDialog.Builder(act).setTitle("\u0622\u062E\u0631 \u0622\u064A\u0629 \u0627\u0644\u0633\u0627\u0639\u0629 \u0643\u0627\u0645\u061F")
                    .setItems(hours(sIdx, 23), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d2, final int eOff) {
                        final int end = sIdx + eOff;
                        new AlertDialog.Builder(act).setTitle("\u0643\u0644 \u0642\u062F \u0625\u064A\u0647\u061F")
                            .setItems(new String[]{"\u0643\u0644 \u0633\u0627\u0639\u0629","\u0643\u0644 \u0633\u0627\u0639\u062A\u064A\u0646","\u0643\u0644 3 \u0633\u0627\u0639\u0627\u062A"}, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d3,int s2) {
                                final int step = s2 + 1;
                                Verses.save(act, true, sIdx, end, step);
                                // Verses.schedule reports whether an exact alarm was set. When it
                                // was not, on API 31 and up the system page for allowing exact
                                // alarms is opened, and the toast marks the time as approximate.
                                boolean exact = Verses.schedule(act);
                                java.util.Calendar nx = java.util.Calendar.getInstance();
                                // The first-verse hour shown comes from Verses.next for the
                                // current time, not from the chosen start, so it can be a later
                                // hour today or the start hour tomorrow.
                                nx.setTimeInMillis(Verses.next(act, System.currentTimeMillis()));
                                int nh = nx.get(java.util.Calendar.HOUR_OF_DAY);
                                String msg = "\u062A\u0645: \u0622\u064A\u0629 " + (s2==0?"\u0643\u0644 \u0633\u0627\u0639\u0629":(s2==1?"\u0643\u0644 \u0633\u0627\u0639\u062A\u064A\u0646":"\u0643\u0644 3 \u0633\u0627\u0639\u0627\u062A")) + " \u0645\u0646 " + hourLabel(sIdx) + " \u0644\u0640 " + hourLabel(end) + "\n\u0623\u0648\u0644 \u0622\u064A\u0629: " + hourLabel(nh) + (exact ? "" : " (\u062A\u0642\u0631\u064A\u0628\u064A\u060C \u0641\u0639\u0651\u0644 \u0627\u0644\u0645\u0646\u0628\u0647\u0627\u062A \u0627\u0644\u062F\u0642\u064A\u0642\u0629 \u0644\u0644\u062A\u0637\u0628\u064A\u0642)");
                                if (!exact && Build.VERSION.SDK_INT >= 31) {
                                    try { startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, android.net.Uri.parse("package:" + getPackageName()))); } catch (Exception e) {}
                                }
                                android.widget.Toast.makeText(act, msg, android.widget.Toast.LENGTH_LONG).show();
                            }}).show();
                    }}).show();
            }}).show();
    }

    /* نافذة التنبيه اليومي: اختيار الوقت + إيقاف التنبيه + تجربة الصوت */
    void openAlarm() {
        // The picker opens on the saved hour and minute in 12-hour mode, and its title adds the
        // stored "last" run text when one exists. Setting a time saves the alarm as enabled and
        // schedules it. The negative button saves it as disabled but keeps the time, and the
        // neutral button plays the sound now.
        final Activity act = this;
        TimePickerDialog tp = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int h, int m) {
                Alarm.save(act, true, h, m);
                boolean exact = Alarm.schedule(act);
                // %02d pads both parts, so 7 and 5 are shown as 07:05.
                String msg = String.format("تم ضبط التنبيه %02d:%02d كل يوم", h, m);
                if (!exact) { msg += " (تقريبي، فعّل المنبهات الدقيقة للتطبيق)"; if (Build.VERSION.SDK_INT >= 31) { try { startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, android.net.Uri.parse("package:" + getPackageName()))); } catch (Exception e) {} } }
                Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            }
        }, Alarm.hour(this), Alarm.minute(this), false);
        String last = Alarm.p(this).getString("last", null);
        tp.setTitle("وقت التنبيه اليومي" + (last == null ? "" : ("\nآخر تشغيل: " + last)));
        tp.setButton(DialogInterface.BUTTON_NEGATIVE, "إيقاف التنبيه", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { Alarm.save(act, false, Alarm.hour(act), Alarm.minute(act)); Alarm.cancel(act); Toast.makeText(act, "تم إيقاف التنبيه", Toast.LENGTH_SHORT).show(); }
        });
        tp.setButton(DialogInterface.BUTTON_NEUTRAL, "اختبر الصوت", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When playback fails, the toast appends Alarm.lastErr so the user sees why.
                boolean ok = Alarm.play(act, null);
                Toast.makeText(act, ok ? "الصوت اشتغل من التطبيق ✅ (لو مسمعتوش: ارفع صوت المنبه)" : ("الصوت ما اشتغلش ❌ " + Alarm.lastErr), Toast.LENGTH_LONG).show();
            }
        });
        tp.show();
    }

    /**
     * Local schemes return false so the WebView loads them itself. Anything else is handed to an
     * outside app, and true is returned even when no app can open it, so the WebView never leaves
     * the local page for a remote one.
     */
    boolean openExternal(String url) {
        if (url.startsWith("file:") || url.startsWith("about:") || url.startsWith("data:") || url.startsWith("blob:")) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {}
        return true;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // The chooser result goes to the stored callback as a single Uri, or null when cancelled
        // or empty. The callback is then cleared so the next chooser does not answer it a second
        // time.
        if (req == REQ_FILE) {
            try {
                if (filePathCallback != null) {
                    Uri r = null;
                    if (res == RESULT_OK && data != null) r = data.getData();
                    filePathCallback.onReceiveValue(r == null ? null : new Uri[]{r});
                    filePathCallback = null;
                }
            } catch (Throwable t2) {}
            return;
        }
        // pickImage's result. The whole image is read into memory and sent to the page as a data
        // URL.
        if (req == REQ_PICK) {
            try {
                if (res == RESULT_OK && data != null && data.getData() != null) {
                    android.net.Uri uri = data.getData();
                    String mt = getContentResolver().getType(uri);
                    // A missing or non-image type is replaced by image/jpeg so the data URL always
                    // carries an image type.
                    if (mt == null || mt.indexOf("image") < 0) mt = "image/jpeg";
                    // escape the type so it stays inside the JS string literal
                    mt = mt.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                    java.io.InputStream is = getContentResolver().openInputStream(uri);
                    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int ln;
                    try { while ((ln = is.read(buf)) > 0) bo.write(buf, 0, ln); }
                    finally { is.close(); }
                    // NO_WRAP keeps the base64 on one line; a line break inside the quoted
                    // JavaScript literal would end it early.
                    String b64 = android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP);
                    final String js = "window.__v239picked&&window.__v239picked('data:" + mt + ";base64," + b64 + "')";
                    runOnUiThread(new Runnable() { public void run() {
                        try { webView.evaluateJavascript(js, null); } catch (Throwable t) {}
                    }});
                }
            } catch (Throwable t) {}
            return;
        }
        super.onActivityResult(req, res, data);
    }

    @Override
    public void onBackPressed() {
        try {
            // The page gets the first chance to handle back through __v239back. The evaluated '1'
            // arrives JSON-quoted, so the check looks for the digit anywhere in the result.
            webView.evaluateJavascript("(window.__v239back&&window.__v239back())?'1':'0'", new ValueCallback<String>() {
                public void onReceiveValue(String v) {
                    if (v != null && v.indexOf("1") >= 0) return;
                    runOnUiThread(new Runnable() { public void run() {
                        try {
                            // If the page declined, WebView history is used next, and only then
                            // the press-twice-to-exit rule applies.
                            if (webView.canGoBack()) { webView.goBack(); return; }
                            long now = System.currentTimeMillis();
                            if (now - lastBack < 2200) { finish(); return; }
                            lastBack = now;
                            android.widget.Toast.makeText(Main.this, "\u062F\u0648\u0633 \u0631\u062C\u0648\u0639 \u062A\u0627\u0646\u064A \u0639\u0634\u0627\u0646 \u062A\u0642\u0641\u0644 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062C", android.widget.Toast.LENGTH_SHORT).show();
                        } catch (Throwable t) { finish(); }
                    }});
                }
            });
        } catch (Throwable t) {
            if (webView.canGoBack()) webView.goBack();
            else super.onBackPressed();
        }
    }

    /**
     * Stopping the bell and the welcome sound here keeps both from running while the activity is
     * hidden. onResume restarts only the bell, and only once onCreate has built its view.
     */
    @Override
    protected void onPause() { super.onPause(); stopBell(); stopWelcome(); webView.onPause(); }
    @Override
    protected void onResume() { super.onResume(); if (bellView != null) startBell(); webView.onResume(); }

    @Override
    protected void onDestroy() {
        stopBell(); stopWelcome();
        // Bridge holds no recorder or player state of its own; its methods act on the activity's
        // fields. A fresh instance therefore stops the same recorder and players that the page
        // started.
        Bridge b = new Bridge(); b.stopRec(); b.stopRecPlay(); b.stopSnd();
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception e) {}
        super.onDestroy();
    }

    class Bridge {
        /**
         * Speech rate applied on each speak call. setRate keeps it between 0.5 and 1.6.
         */
        float ttsRate = 1.0f;

        @JavascriptInterface
        public void vib(String pattern) {
            try {
                String[] a = pattern.split(",");
                long[] timings = new long[a.length + 1];
                timings[0] = 0L;
                for (int i = 0; i < a.length; i++) {
                    long ms = Long.parseLong(a[i].trim());
                    if ((i % 2) == 0 && ms < 40) ms = 40;
                    timings[i + 1] = ms;
                }
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v == null) return;
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(timings, -1));
                else v.vibrate(timings, -1);
            } catch (Exception e) {}
        }

        @JavascriptInterface
        public String saveText(String content, String fileName) {
            try {
                String fn = (fileName == null || fileName.trim().length() == 0) ? "shabab-backup.json" : fileName.trim();
                fn = fn.replaceAll("[\\\\/:*?\"<>|]", "_");
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fn);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (u != null) {
                        OutputStream os = getContentResolver().openOutputStream(u);
                        if (os != null) { os.write(content.getBytes("UTF-8")); os.flush(); os.close(); return "ok"; }
                    }
                }
                File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fn);
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(content.getBytes("UTF-8"));
                fos.close();
                return "ok";
            } catch (Throwable t) { return "err"; }
        }

        @JavascriptInterface
        public String saveImage(String b64, String fileName) {
            try {
                byte[] px = dec(b64);
                if (px == null) return "err";
                if (Build.VERSION.SDK_INT < 29 && !hasPerm(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { requestStore(); return "perm"; }
                String uri = storeImg(px, fileName);
                if (uri != null) return "ok"; else { requestStore(); return "err"; }
            } catch (Throwable t) { return "err"; }
        }

        @JavascriptInterface
        public void shareImage(String b64, String fileName) {
            try {
                byte[] b = dec(b64);
                if (b == null) return;
                String name = (fileName == null || fileName.trim().length() == 0) ? "shabab.png" : fileName.trim();
                if (!name.toLowerCase().endsWith(".png")) name = name + ".png";
                final String fname = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                File dir = new File(getCacheDir(), "share");
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, fname);
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(b); fo.flush(); fo.close();
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        Uri u = Uri.parse("content://com.valvilio.app.img/" + Uri.encode(fname));
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("image/png");
                        i.putExtra(Intent.EXTRA_STREAM, u);
                        i.setClipData(ClipData.newRawUri("img", u));
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(i, "\u0634\u0627\u0631\u0643 \u0627\u0644\u0635\u0648\u0631\u0629"));
                    } catch (Throwable t) {}
                }});
            } catch (Throwable t) {}
        }

        @JavascriptInterface
        public boolean copyText(final String text) {
            try {
                runOnUiThread(new Runnable() { public void run() {
                    try { ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("shabab", text != null ? text : "")); } catch (Throwable t2) {}
                }});
                return true;
            } catch (Throwable t) { return false; }
        }

        @JavascriptInterface
        public boolean shareFile(String b64, String fileName, String mime) {
            try {
                byte[] b = dec(b64);
                if (b == null) return false;
                String name = (fileName == null || fileName.trim().length() == 0) ? "shabab.bin" : fileName.trim();
                final String fname = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                File dir = new File(getCacheDir(), "share");
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, fname);
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(b); fo.flush(); fo.close();
                final String mt = (mime == null || mime.length() == 0) ? "application/octet-stream" : mime;
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        Uri u = Uri.parse("content://com.valvilio.app.img/" + Uri.encode(fname));
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType(mt);
                        i.putExtra(Intent.EXTRA_STREAM, u);
                        i.setClipData(ClipData.newRawUri("f", u));
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(i, "\u0634\u0627\u0631\u0643"));
                    } catch (Throwable t) {}
                }});
                return true;
            } catch (Throwable t) { return false; }
        }

        @JavascriptInterface
        public void pickImage() {
            try {
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult(Intent.createChooser(i, "\u0627\u062E\u062A\u0627\u0631 \u0635\u0648\u0631\u0629"), REQ_PICK);
                    } catch (Throwable t) {}
                }});
            } catch (Throwable t) {}
        }

        @JavascriptInterface
        public boolean micOk() { return ensureMic(); }

        @JavascriptInterface
        public void askMic() { requestMic(); }

        @JavascriptInterface
        public String startRec() {
            try {
                if (!ensureMic()) { requestMic(); return "perm"; }
                if (rec != null) return "ok";
                File f = new File(recDir(), "rec_" + System.currentTimeMillis() + ".m4a");
                rec = new MediaRecorder();
                rec.setAudioSource(MediaRecorder.AudioSource.MIC);
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                rec.setAudioEncodingBitRate(64000);
                rec.setAudioSamplingRate(22050);
                rec.setOutputFile(f.getAbsolutePath());
                rec.prepare();
                rec.start();
                recFile = f.getName();
                return "ok";
            } catch (Throwable t) {
                try { if (rec != null) rec.release(); } catch (Throwable t2) {}
                rec = null; return "err";
            }
        }

        @JavascriptInterface
        public String stopRec() {
            try {
                if (rec == null) return "";
                rec.stop(); rec.release(); rec = null;
                return recFile != null ? recFile : "";
            } catch (Throwable t) {
                try { if (rec != null) { rec.reset(); rec.release(); } } catch (Throwable t2) {}
                rec = null; return "";
            }
        }

        @JavascriptInterface
        public String listRec() {
            try {
                File[] fs = recDir().listFiles();
                if (fs == null) return "[]";
                java.util.ArrayList<File> list = new java.util.ArrayList<File>();
                for (int i = 0; i < fs.length; i++) if (fs[i].getName().endsWith(".m4a")) list.add(fs[i]);
                java.util.Collections.sort(list, new java.util.Comparator<File>() { public int compare(File a, File b) { return a.getName().compareTo(b.getName()); } });
                StringBuilder sb = new StringBuilder("[");
                for (int i = 0; i < list.size(); i++) { if (i > 0) sb.append(","); sb.append("\"").append(list.get(i).getName()).append("\""); }
                return sb.append("]").toString();
            } catch (Throwable t) { return "[]"; }
        }

        @JavascriptInterface
        public void playRec(String fn) {
            try {
                if (recP != null) { try { recP.stop(); } catch (Throwable t) {} recP.release(); recP = null; }
                File f = recPath(fn);
                if (f == null || !f.exists()) return;
                recP = new MediaPlayer();
                recP.setDataSource(f.getAbsolutePath());
                recP.prepare();
                recP.start();
            } catch (Throwable t) {}
        }

        @JavascriptInterface
        public void stopRecPlay() {
            try { if (recP != null) { recP.stop(); recP.release(); recP = null; } } catch (Throwable t) {}
        }

        @JavascriptInterface
        public void delRec(String fn) {
            try { File f = recPath(fn); if (f != null && f.exists()) f.delete(); } catch (Throwable t) {}
        }

        @JavascriptInterface
        public void openUrl(String url) {
            if (url == null) return;
            try { Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); } catch (Throwable t) {}
        }

        @JavascriptInterface
        public void setName(String n) {
            try { getSharedPreferences("popup", MODE_PRIVATE).edit().putString("n", n == null ? "" : n.trim()).apply(); } catch (Throwable t) {}
        }

        @JavascriptInterface
        public void setRate(float r) {
            ttsRate = (r < 0.5f || r > 1.6f) ? 1.0f : r;
        }

        void bestVoice() {
            // Scores only Arabic voices: Egypt adds 4, not needing a network adds 2 and high
            // quality adds 1, for a maximum of 7. An Egyptian network-only high-quality voice (5)
            // beats an offline non-Egyptian high-quality one (3). Ties keep the first voice found,
            // and if no Arabic voice exists the engine's current voice stays.
            try {
                java.util.Set<Voice> vs = tts.getVoices();
                if (vs == null) return;
                Voice best = null; int bs = -1;
                for (Voice v : vs) {
                    if (v.getLocale() == null || !"ar".equals(v.getLocale().getLanguage())) continue;
                    int s = 0;
                    if ("EG".equals(v.getLocale().getCountry())) s += 4;
                    if (!v.isNetworkConnectionRequired()) s += 2;
                    if (v.getQuality() >= Voice.QUALITY_HIGH) s += 1;
                    if (s > bs) { bs = s; best = v; }
                }
                if (best != null) tts.setVoice(best);
            } catch (Throwable t) {}
        }

        @JavascriptInterface
        public boolean speak(String text, String pitchJson, String id) {
            try {
                if (!ttsReady || tts == null || text == null) return false;
                int r = tts.setLanguage(new Locale("ar", "EG"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                    r = tts.setLanguage(new Locale("ar"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) return false;
                bestVoice();
                try { tts.setSpeechRate(ttsRate); tts.setPitch(1.0f); } catch (Throwable t) {}
                HashMap<String, String> p = new HashMap<String, String>();
                String uid = "";
                if (id != null) uid = id.replaceAll("[^A-Za-z0-9_\\-.:]", "");
                p.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);
                if (text.length() <= 3500) return tts.speak(text, TextToSpeech.QUEUE_FLUSH, p) == TextToSpeech.SUCCESS;
                java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
                String rest = text;
                while (rest.length() > 3500) {
                    // Splits at the last newline, period or space at or before index 3500; the
                    // break character starts the next part. If that break falls before 500, a hard
                    // cut at 3500 is used, so 8000 characters with no breaks become parts of 3500,
                    // 3500 and 1000.
                    int cut = Math.max(rest.lastIndexOf('\n', 3500), Math.max(rest.lastIndexOf('.', 3500), rest.lastIndexOf(' ', 3500)));
                    if (cut < 500) cut = 3500;
                    parts.add(rest.substring(0, cut)); rest = rest.substring(cut);
                }
                parts.add(rest);
                boolean ok = true;
                for (int i = 0; i < parts.size(); i++) {
                    HashMap<String, String> pp = new HashMap<String, String>();
                    // Every part except the last gets the id uid-p0, uid-p1 and so on, which done
                    // ignores, so the page's id is reported only when the final part finishes. The
                    // first part flushes the queue and the rest are appended.
                    pp.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, i < parts.size() - 1 ? (uid + "-p" + i) : uid);
                    int q = (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                    // Once one part fails, later parts are not queued because !ok short-circuits,
                    // and false is returned.
                    if (!ok || tts.speak(parts.get(i), q, pp) != TextToSpeech.SUCCESS) ok = false;
                }
                return ok;
            } catch (Exception e) { return false; }
        }

        /**
         * Thin wrappers over Remind. Errors are swallowed, and the getters fall back to "{}" or
         * false, so the page always gets a usable value.
         */
        @JavascriptInterface public String remGet() { try { return Remind.json(Main.this); } catch (Throwable t) { return "{}"; } }
        @JavascriptInterface public void remSet(String w, boolean on, int h, int m) { try { Remind.save(Main.this, w, on, h, m); } catch (Throwable t) {} }
        @JavascriptInterface public void dutyDone() { try { Remind.dutyMark(Main.this); } catch (Throwable t) {} }
        @JavascriptInterface public void dutySet(boolean on, int time) { try { Remind.dutySet(Main.this, on, time); } catch (Throwable t) {} }
        @JavascriptInterface public void dutySet2(boolean on, int ts, int te) { try { Remind.dutySet(Main.this, on, ts, te); } catch (Throwable t) {} }
        /**
         * Builds the JSON by concatenation, so each Remind value is inserted exactly as its string
         * form prints.
         */
        @JavascriptInterface public String dutyStatus() { try { return "{\"on\":" + Remind.on(Main.this,"duty") + ",\"start\":" + Remind.dutyStart(Main.this) + ",\"end\":" + Remind.dutyEnd(Main.this) + ",\"done\":" + Remind.dutyDone(Main.this) + "}"; } catch (Throwable t) { return "{}"; } }
        @JavascriptInterface public boolean dutyIsDone() { try { return Remind.dutyDone(Main.this); } catch (Throwable t) { return false; } }
        @JavascriptInterface public void remTest(String w) { try { Remind.post(Main.this, w); } catch (Throwable t) {} }
        @JavascriptInterface
        public void playSnd(String raw) {
            try {
                if (soundPlayer != null) { try { soundPlayer.stop(); } catch (Throwable t) {} soundPlayer.release(); soundPlayer = null; }
                int id = getResources().getIdentifier(raw, "raw", getPackageName());
                if (id == 0) return;
                soundPlayer = MediaPlayer.create(Main.this, id);
                if (soundPlayer != null) soundPlayer.start();
            } catch (Throwable t) {}
        }
        /**
         * Cancels every notification this app has posted, including alarm and reminder ones.
         */
        @JavascriptInterface public void clearNotifs() { try { ((android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); } catch (Throwable t) {} }
        /**
         * Same "wel" flag that onCreate reads to decide whether the welcome sound plays on the
         * next fresh start.
         */
        @JavascriptInterface public boolean welGet() { return getSharedPreferences("app", MODE_PRIVATE).getBoolean("wel", true); }
        @JavascriptInterface public void welSet(boolean on) { getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("wel", on).apply(); }
        @JavascriptInterface
        public void openNotif() { runOnUiThread(new Runnable() { public void run() { openMenu(); } }); }
        @JavascriptInterface
        public void stopSnd() {
            try { if (soundPlayer != null) { soundPlayer.stop(); soundPlayer.release(); soundPlayer = null; } } catch (Throwable t) {}
        }
        @JavascriptInterface
        public void wdState(String json) {
            try {
                getSharedPreferences("wdst", MODE_PRIVATE).edit().putString("j", json != null ? json : "").apply();
                runOnUiThread(new Runnable() { public void run() { WU.updAll(Main.this); } });
            } catch (Throwable t) {}
        }
        @JavascriptInterface
        public void addWidget() {
            runOnUiThread(new Runnable() { public void run() { askWidget(); } });
        }
        @JavascriptInterface
        public void addShortcut() {
            runOnUiThread(new Runnable() { public void run() { askShortcut(); } });
        }
        @JavascriptInterface
        public void stop() { try { if (tts != null) tts.stop(); } catch (Exception e) {} }
    }
}
