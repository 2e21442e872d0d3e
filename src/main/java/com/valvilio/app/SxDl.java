/*
 * Exposes download and file helpers to a WebView's JavaScript, fetching Google Drive files into
 * app storage and reporting progress through polled status methods. Three independent jobs (audio
 * chunks, a PDF book and data packs) each run on one background thread guarded by its own running
 * flag. Each job publishes its state in volatile fields that the status methods format as small
 * JSON strings. All three share get(), which follows redirects by hand and resubmits Drive's HTML
 * confirmation form, and they share the single cancel flag. Audio zips unpack into sxv and packs
 * into packs, while the book is checked with PdfRenderer before it replaces the old copy, and its
 * pages are rendered on demand and cached as JPEG beside it.
 */
package com.valvilio.app;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SxDl {
    final Context ctx;

    SxDl(Context c) {
        // Holding the application context rather than the caller's keeps this bridge from pinning
        // an activity in memory.
        ctx = c.getApplicationContext();
    }

    /** The Drive address; the "drive" setting of prefs "app" points it elsewhere (runs and tests here). */
    String drive() {
        return ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("drive", "https://drive.google.com/");
    }

    File dir() {
        // mkdirs runs on every call and its result is ignored, so callers always get the sxv
        // folder under internal files, recreated if needed.
        File d = new File(ctx.getFilesDir(), "sxv");
        d.mkdirs();
        return d;
    }

    @JavascriptInterface
    public String dirPath() {
        return dir().getAbsolutePath();
    }

    @JavascriptInterface
    public boolean hasFile(String rel) {
        // Rejecting any slash or ".." keeps the lookup a direct child of dir(); a missing file and
        // an empty file both report false because length() is 0 for either.
        if (rel == null || rel.indexOf('/') >= 0 || rel.indexOf("..") >= 0) return false;
        return new File(dir(), rel).length() > 0;
    }

    /**
     * run blocks a second start() while one is working; cancel is shared with the book and pack
     * jobs and with get(), so it stops whichever transfer is currently reading.
     */
    volatile boolean run = false, cancel = false;
    volatile int done = 0, total = 0;
    volatile String msg = "";
    volatile String state = "idle";

    @JavascriptInterface
    public String status() {
        // Double quotes in msg become apostrophes so the hand-built JSON stays parseable; state
        // moves through idle, run, cancel, err and done.
        return "{\"state\":\"" + state + "\",\"done\":" + done + ",\"total\":" + total
                + ",\"msg\":\"" + msg.replace("\"", "'") + "\"}";
    }

    @JavascriptInterface
    public void cancel() {
        // Only raises the flag: the worker checks it before each part and get() checks it after
        // each 64 KiB read, so stopping can lag by one read.
        cancel = true;
    }

    @JavascriptInterface
    public void clear() {
        // Deleting everything, the .done_ markers included, means the next start() downloads every
        // part again; total keeps its old value.
        File[] fs = dir().listFiles();
        if (fs != null) for (File f : fs) f.delete();
        state = "idle";
        done = 0;
    }

    // ids: معرّفات ملفات درايف مفصولة بفواصل، بتنزل واحد واحد والأجزاء اللي خلصت بتتخطى
    @JavascriptInterface
    public void start(final String ids) {
        // run is set here on the calling thread, before the worker exists, so an immediate second
        // call already sees it.
        if (run) return;
        run = true;
        cancel = false;
        state = "run";
        msg = "";
        // For ids "A,B,C" total becomes 3, and done climbs to 1, 2, 3 as each part finishes or is
        // found already marked.
        final String[] arr = ids.split(",");
        total = arr.length;
        done = 0;
        new Thread(new Runnable() {
            public void run() {
                try {
                for (int i = 0; i < arr.length; i++) {
                    if (cancel) { state = "cancel"; return; }
                    String id = arr[i].trim();
                    // Each id must be 10 to 80 letters, digits, underscores or dashes before it
                    // goes into the URL; a bad one stops the run, reporting its 1-based position.
                    if (!id.matches("[A-Za-z0-9_-]{10,80}")) {
                        state = "err";
                        msg = "لينك رقم " + (i+1) + " مش مظبوط";
                        return;
                    }
                    // A .done_ marker per id lets a restarted run skip parts it has already
                    // unpacked.
                    File mark = new File(dir(), ".done_" + id);
                    if (mark.exists()) {
                        done = i + 1;
                        continue;
                    }
                    // Every part reuses this one cache file, which is why parts are handled
                    // strictly one after another.
                    File zipf = new File(ctx.getCacheDir(), "sxchunk.zip");
                    String url = drive() + "uc?export=download&id=" + id;
                    String e = get(url, zipf);
                    if (e != null) { state = "err"; msg = "الجزء " + (i+1) + ": " + e; return; }
                    try {
                        unzip(zipf);
                    } catch (Exception ex) {
                        // A download that is not a readable zip is reported as a bad part and its
                        // cache file removed; entries already extracted from it stay in place.
                        state = "err"; msg = "الجزء " + (i+1) + " مش ملف صوت سليم"; zipf.delete(); return;
                    }
                    zipf.delete();
                    // If the marker cannot be created the part is simply fetched again on the next
                    // run.
                    try { mark.createNewFile(); } catch (Exception ig) {}
                    done = i + 1;
                }
                state = "done";
                } catch (Throwable t) {
                    // أي انهيار مش هيقفل التطبيق … بيبلّغ المستخدم
                    state = "err";
                    // Any unexpected failure becomes err with a retry message; because finished
                    // parts carry markers, the retry resumes where it stopped.
                    msg = "النت فصل أو حصلت مشكلة. جرّب تاني وهيكمل من مكانه.";
                } finally {
                    // Cleared in finally so every exit, including the early returns inside the
                    // loop, allows start() again.
                    run = false;
                }
            }
        }).start();
    }

    /**
     * Returns null when the body was written to out, otherwise a user-facing error message.
     */
    String get(String u, File out) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(u);
            int r = 0;
            while (true) {
                c = (HttpURLConnection) url.openConnection();
                // Redirects are followed manually and counted in r: r++ < 6 lets hops 1 to 6
                // through, and a seventh 3xx falls to the non-200 error below.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(20000);
                c.setReadTimeout(30000);
                int rc = c.getResponseCode();
                // التحويلات بنتبعها بنفسنا لحد 6 مرات
                if (rc >= 300 && rc < 400) {
                    if (r++ < 6) {
                        String loc = c.getHeaderField("Location");
                        c.disconnect();
                        if (loc == null) return "تحويل غريب";
                        // Location may be relative, so it is resolved against the URL that
                        // produced it.
                        url = new URL(url, loc);
                        continue;
                    }
                }
                if (rc != 200) return "السيرفر رد " + rc + " (اتأكد إن اللينك متاح لأي حد معاه اللينك)";
                String ct = c.getContentType();
                // لو رجعت صفحة HTML: ندوّر على فورم التحميل اللي جواها ونبعته تاني مع cf=1
                if (ct != null && ct.toLowerCase().contains("text/html") && r < 6 && u.indexOf("&cf=1") < 0) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    InputStream hs = c.getInputStream();
                    byte[] hb = new byte[8192]; int hn;
                    while ((hn = hs.read(hb)) > 0 && bo.size() < 400000) bo.write(hb, 0, hn);
                    hs.close();
                    String html = bo.toString("UTF-8");
                    java.util.regex.Matcher fm = java.util.regex.Pattern
                        .compile("<form[^>]*action=\"([^\"]+)\"").matcher(html);
                    if (fm.find()) {
                        // The action's &amp; escapes are undone, then "&" or "?" is chosen by
                        // whether it already has a query string.
                        StringBuilder nb = new StringBuilder(fm.group(1).replace("&amp;", "&"));
                        nb.append(nb.indexOf("?") >= 0 ? "&" : "?");
                        java.util.regex.Matcher im = java.util.regex.Pattern.compile(
                            "<input[^>]*name=\"([^\"]+)\"[^>]*value=\"([^\"]*)\"").matcher(html);
                        while (im.find()) {
                            nb.append(java.net.URLEncoder.encode(im.group(1), "UTF-8"))
                              .append('=')
                              .append(java.net.URLEncoder.encode(im.group(2).replace("&amp;","&"), "UTF-8"))
                              .append('&');
                        }
                        nb.append("cf=1");
                        // The page connection is closed before recursing, since the nested call
                        // opens its own.
                        c.disconnect();
                        return get(nb.toString(), out);
                    }
                    return "جوجل درايف رجّع صفحة بدل الملف (اللينك مش متاح للكل)";
                }
                // Any HTML that survives the checks above is treated as failure, so a web page is
                // never saved in place of the file.
                if (ct != null && ct.toLowerCase().contains("text/html"))
                    return "جوجل درايف رجّع صفحة بدل الملف (اللينك مش متاح للكل أو الملف كبير)";
                InputStream in = c.getInputStream();
                OutputStream os = new FileOutputStream(out);
                byte[] buf = new byte[65536];
                int n;
                try {
                    while ((n = in.read(buf)) > 0) {
                        // Cancelling mid-transfer closes both streams and deletes the partial file
                        // before returning.
                        if (cancel) { os.close(); in.close(); out.delete(); return "اتوقف"; }
                        os.write(buf, 0, n);
                    }
                } finally { os.close(); in.close(); }
                return null;
            }
        } catch (Exception e) {
            // Timeouts, malformed URLs and I/O errors all map to this one network message.
            return "النت فصل";
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * Keeps only entries whose base name looks like sx012_p3.ogg, which also drops any folder path
     * stored in the entry, and throws when there is none (ZipInputStream reads a file that is not a
     * zip as an empty one). Each entry is written to a .part file and then renamed, so anything
     * looking up the final name never sees a half-written file.
     */
    void unzip(File z) throws IOException {
        ZipInputStream zi = new ZipInputStream(new BufferedInputStream(new FileInputStream(z)));
        ZipEntry e;
        byte[] buf = new byte[65536];
        int found = 0;
        try {
            while ((e = zi.getNextEntry()) != null) {
                String name = new File(e.getName()).getName();
                if (e.isDirectory() || !name.matches("sx[0-9]{3}_p[0-9]+\\.ogg")) continue;
                File tmp = new File(dir(), name + ".part");
                OutputStream o = new FileOutputStream(tmp);
                int n;
                try { while ((n = zi.read(buf)) > 0) o.write(buf, 0, n); }
                finally { o.close(); }
                tmp.renameTo(new File(dir(), name));
                found++;
            }
        } finally { zi.close(); }
        if (found == 0) throw new IOException("no sound entries");
    }

    // ===== الكتاب (PDF) =====
    // حالة التحميل مستقلة عن الصوتيات

    File bookDir() {
        // Holds the book PDF, its .part download and the cached page JPEGs.
        File d = new File(ctx.getFilesDir(), "book");
        d.mkdirs();
        return d;
    }
    File bookFile() { return new File(bookDir(), "kahen.pdf"); }

    /**
     * Book progress is tracked apart from the audio job, though cancel is still shared.
     */
    volatile String bState = "idle", bMsg = "";
    volatile boolean bRun = false;

    @JavascriptInterface
    public boolean bookHas() { return bookFile().length() > 1000000L; }

    @JavascriptInterface
    public String bookStatus() {
        return "{\"state\":\"" + bState + "\",\"msg\":\"" + bMsg.replace("\"", "'")
            + "\",\"size\":" + (bookFile().exists() ? bookFile().length() : 0) + "}";
    }

    @JavascriptInterface
    public void bookDelete() {
        bclose();
        bookFile().delete();
        // امسح الصور المصغرة كمان
        File[] fs = bookDir().listFiles();
        if (fs != null) for (File f : fs) f.delete();
        bState = "idle";
    }

    @JavascriptInterface
    public void bookStart(final String id) {
        if (bRun) return;
        // The id is checked on the calling thread so a bad link shows as err immediately.
        if (id == null || !id.matches("[A-Za-z0-9_-]{10,80}")) {
            bState = "err"; bMsg = "لينك الكتاب مش مظبوط"; return;
        }
        // Resetting cancel here also clears a pending cancel meant for the audio job.
        bRun = true; cancel = false; bState = "run"; bMsg = "";
        new Thread(new Runnable() { public void run() {
            try {
                File tmp = new File(bookDir(), "kahen.part");
                String url = drive() + "uc?export=download&id=" + id;
                String e = get(url, tmp);
                if (e != null) { tmp.delete(); bState = "err"; bMsg = e; return; }
                byte[] hd = new byte[5];
                try {
                    // If this read fails, hd stays zero-filled and the signature test below
                    // rejects the file.
                    FileInputStream fi = new FileInputStream(tmp); fi.read(hd); fi.close();
                } catch (Exception fx) {}
                // Accepted only when the file is at least 1,000,000 bytes and starts with the %PDF
                // signature.
                if (tmp.length() >= 1000000L && hd[0]=='%' && hd[1]=='P' && hd[2]=='D' && hd[3]=='F') {
                    // PDF سليم: تأكد إن المكتبة تفتحه فعلا
                    try {
                        // Opening the file and requiring at least one page confirms the platform
                        // can render it before it replaces anything.
                        PdfRenderer chk = new PdfRenderer(ParcelFileDescriptor.open(tmp,
                            ParcelFileDescriptor.MODE_READ_ONLY));
                        int pc = chk.getPageCount();
                        chk.close();
                        if (pc < 1) throw new Exception();
                    } catch (Throwable ck) {
                        tmp.delete();
                        bState = "err"; bMsg = "الملف اللي نزل مش كتاب سليم. جرّب تاني.";
                        return;
                    }
                    // أي صور قديمة للصفحات تتمسح
                    File[] old = bookDir().listFiles();
                    // Old page images go before the rename so pictures of the previous book are
                    // not served for the new one's page numbers.
                    if (old != null) for (File f : old) if (f.getName().endsWith(".jpg")) f.delete();
                    bclose();
                    tmp.renameTo(bookFile());
                    bState = "done";
                } else {
                    // الملف صغير أو مش PDF
                    tmp.delete();
                    bState = "err"; bMsg = "الملف اللي نزل مش كتاب سليم. جرّب تاني.";
                }
            } catch (Throwable t) {
                bState = "err"; bMsg = "النت فصل أو حصلت مشكلة. جرّب تاني.";
            } finally { bRun = false; }
        }}).start();
    }

    // renderer واحد مشترك + قفل عشان الاستدعاءات المتوازية من الواجهة
    PdfRenderer pdfRenderer;
    /**
     * Opened on first use and reused until the book is replaced or deleted; the synchronized
     * methods serialize access because PdfRenderer allows only one open page at a time.
     */
    ParcelFileDescriptor pdfDescriptor;

    /**
     * Relies on the caller holding the object lock and opens the book read-only.
     */
    synchronized void bopen() throws IOException {
        if (pdfRenderer == null) {
            pdfDescriptor = ParcelFileDescriptor.open(bookFile(), ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(pdfDescriptor);
        }
    }

    /** Closes the open book, so that the next bookPages or bookPage opens the file as it is now. */
    synchronized void bclose() {
        try {
            if (pdfRenderer != null) pdfRenderer.close();
            if (pdfDescriptor != null) pdfDescriptor.close();
        } catch (IOException e) {}
        pdfRenderer = null; pdfDescriptor = null;
    }

    @JavascriptInterface
    public synchronized int bookPages() {
        try {
            // Both no book and any rendering failure return 0.
            if (!bookHas()) return 0;
            bopen();
            return pdfRenderer.getPageCount();
        } catch (Throwable t) { return 0; }
    }

    @JavascriptInterface
    public synchronized String bookPage(int idx) {
        try {
            if (!bookHas()) return "";
            bopen();
            // An index outside 0 to pageCount-1 returns an empty string instead of a path.
            if (idx < 0 || idx >= pdfRenderer.getPageCount()) return "";
            File jpg = new File(bookDir(), "p" + idx + ".jpg");
            // A cached JPEG over 1000 bytes is reused; a smaller one is treated as broken and
            // rendered again.
            if (jpg.length() > 1000) return jpg.getAbsolutePath();
            PdfRenderer.Page pg = pdfRenderer.openPage(idx);
            android.graphics.Bitmap bmp;
            try {
                int w = 1000;
                // Width is fixed at 1000 px and height follows the page ratio: a 595x842 page gives
                // round(842000/595) = 1415; the max keeps very wide pages at least 1 px high.
                int h = Math.max(1, Math.round(pg.getHeight() * 1000f / pg.getWidth()));
                bmp = android.graphics.Bitmap.createBitmap(w, h,
                    android.graphics.Bitmap.Config.ARGB_8888);
                // The white fill means transparent page areas come out white, since JPEG cannot
                // store alpha.
                bmp.eraseColor(0xFFFFFFFF);
                pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } finally { pg.close(); }
            FileOutputStream fo = new FileOutputStream(jpg);
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, fo);
            fo.close();
            bmp.recycle();
            return jpg.getAbsolutePath();
        } catch (Throwable t) { return ""; }
    }

    // ===== حزم البيانات =====

    File pdir() { File d = new File(ctx.getFilesDir(), "packs"); d.mkdirs(); return d; }

    @JavascriptInterface
    public boolean packHas(String code) {
        // Codes are 1 to 8 lowercase letters, and the marker exists only after a pack extracted at
        // least one file.
        if (code == null || !code.matches("[a-z]{1,8}")) return false;
        return new File(pdir(), ".pack_" + code).exists();
    }

    // ملف بيانات .gz: من الحزم المحمّلة أو من assets التطبيق
    @JavascriptInterface
    public boolean hasData(String name) {
        if (name == null || !name.matches("[a-z0-9_]{2,20}\\.gz")) return false;
        // A downloaded copy answers first; otherwise the bundled asset is tested by opening and
        // closing it.
        if (new File(pdir(), name).length() > 0) return true;
        try {
            ctx.getAssets().open("data/" + name).close();
            return true;
        } catch (Throwable t) { return false; }
    }

    volatile String pState = "idle", pMsg = "";
    volatile boolean pRun = false;

    @JavascriptInterface
    public String packStatus() {
        return "{\"state\":\"" + pState + "\",\"msg\":\"" + pMsg.replace("\"", "'") + "\"}";
    }

    @JavascriptInterface
    public void packStart(final String code, final String id) {
        if (pRun) return;
        if (code == null || !code.matches("[a-z]{1,8}")
                || id == null || !id.matches("[A-Za-z0-9_-]{10,80}")) {
            pState = "err"; pMsg = "لينك التحميل مش مظبوط"; return;
        }
        pRun = true; cancel = false; pState = "run"; pMsg = "";
        new Thread(new Runnable() { public void run() {
            try {
                // Each pack code gets its own cache zip, deleted on both success and failure.
                File z = new File(ctx.getCacheDir(), "pack_" + code + ".zip");
                String e = get(drive() + "uc?export=download&id=" + id, z);
                if (e != null) { z.delete(); pState = "err"; pMsg = e; return; }
                try {
                    ZipInputStream zi = new ZipInputStream(new BufferedInputStream(new FileInputStream(z)));
                    ZipEntry en; byte[] buf = new byte[65536]; int n = 0;
                    try {
                        while ((en = zi.getNextEntry()) != null) {
                            String name = new File(en.getName()).getName();
                            // Uses the same name pattern as hasData and asset, so every extracted
                            // file is reachable through them.
                            if (en.isDirectory() || !name.matches("[a-z0-9_]{2,20}\\.gz")) continue;
                            File tmp = new File(pdir(), name + ".part");
                            OutputStream o = new FileOutputStream(tmp); int r;
                            try { while ((r = zi.read(buf)) > 0) o.write(buf, 0, r); }
                            finally { o.close(); }
                            tmp.renameTo(new File(pdir(), name));
                            n++;
                        }
                    } finally { zi.close(); }
                    // A zip with no matching entries counts as failure, so no marker is written
                    // for it.
                    if (n == 0) throw new Exception("empty");
                } catch (Exception ex) {
                    z.delete(); pState = "err"; pMsg = "الملف اللي نزل مش سليم. جرّب تاني."; return;
                }
                z.delete();
                try { new File(pdir(), ".pack_" + code).createNewFile(); } catch (Exception ig) {}
                pState = "done";
            } catch (Throwable t) {
                pState = "err"; pMsg = "النت فصل أو حصلت مشكلة. جرّب تاني.";
            } finally { pRun = false; }
        }}).start();
    }

    // إعطاء ملفات .gz بترجع نص Base64 (بيرفض أي اسم مش .gz لأمان)
    @JavascriptInterface
    public String asset(String name) {
        try {
            if (name == null || !name.matches("[a-z0-9_]{2,20}\\.gz")) return "";
            // من الحزم المحمّلة الأول، لو مش موجود من assets التطبيق
            File p = new File(pdir(), name);
            // A non-empty downloaded pack file takes precedence over the bundled asset of the same
            // name.
            InputStream ais = p.length() > 0 ? new FileInputStream(p)
                : ctx.getAssets().open("data/" + name);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(1048576);
            byte[] b = new byte[65536]; int n;
            while ((n = ais.read(b)) > 0) bo.write(b, 0, n);
            ais.close();
            // NO_WRAP gives JavaScript one unbroken string about 4/3 the file size; every 3 bytes
            // become 4 characters.
            return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) { return ""; }
    }
}
