/*
 * Tests the SxDl JavaScript interface of Main against a DriveStub HTTP server that serves files
 * from a temporary folder, each file named by its id. setUp points the app's drive preference at
 * the server and takes the SxDl object registered on the WebView. Each test writes a file under an
 * id, starts one of three download jobs (audio parts, a PDF book, a data pack), and await waits
 * for the job's flag to clear before the JSON status is read.
 */
package com.valvilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.valvilio.stubs.DriveStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The bridge SxDl against the Drive stand-in: jobs J34 to J36. */
public class SxDlTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DriveStub drive;
    SxDl sx;

    @Before
    public void setUp() throws Exception {
        drive = new DriveStub(tmp.getRoot(), 4000);
        Main m = main();
        // commit writes synchronously, so the base is in place before any job reads it.
        m.getSharedPreferences("app", 0).edit().putString("drive", drive.base()).commit();
        sx = (SxDl) shadowOf(m.webView).getJavascriptInterface("SxDl");
    }

    @After
    public void tearDown() { drive.stop(); }

    /**
     * Writes a zip named by the id straight into the served folder; arguments come in name and
     * size pairs, and each entry's bytes come from a Random seeded with the pair's index, so runs
     * repeat.
     */
    void zip(String id, String... namesAndSizes) throws Exception {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), id)));
        for (int i = 0; i < namesAndSizes.length; i += 2) {
            z.putNextEntry(new ZipEntry(namesAndSizes[i]));
            byte[] b = new byte[Integer.parseInt(namesAndSizes[i + 1])];
            new java.util.Random(i).nextBytes(b);
            z.write(b);
        }
        z.close();
    }

    /** The status once the jobs' workers have finished: each clears its flag last, after its state and message. */
    JSONObject await(Supplier<String> status) throws Exception {
        // Polling stops after 20 seconds, so a stuck job ends in a failed assertion rather than a
        // hung test.
        long end = System.currentTimeMillis() + 20000;
        while ((sx.run || sx.bRun || sx.pRun) && System.currentTimeMillis() < end) Thread.sleep(30);
        return new JSONObject(status.get());
    }

    @Test
    public void audioParts() throws Exception {
        // Part A holds two audio entries, one inside a folder, and a text file; part B holds one
        // larger audio entry. Ids may be separated by a comma and a space.
        zip("partAAAAAAAA", "sx001_p1.ogg", "300", "in/sx001_p2.ogg", "300", "readme.txt", "10");
        zip("partBBBBBBBB", "sx002_p1.ogg", "9000");
        sx.start("partAAAAAAAA, partBBBBBBBB");
        JSONObject s = await(sx::status);
        assertEquals(s.toString(), "done", s.getString("state"));
        assertEquals(2, s.getInt("done"));
        // The entry from in/ is stored by its bare name, the text file is not kept, and a name
        // climbing out with ../ is refused.
        assertTrue(sx.hasFile("sx001_p2.ogg") && sx.hasFile("sx002_p1.ogg"));
        assertFalse(sx.hasFile("readme.txt"));
        assertFalse(sx.hasFile("../sxv/sx001_p1.ogg"));
        assertEquals(new File(app().getFilesDir(), "sxv").getAbsolutePath(), sx.dirPath());
        // With A's source gone a second run still ends done, since parts already extracted are not
        // downloaded again.
        new File(tmp.getRoot(), "partAAAAAAAA").delete();
        sx.start("partAAAAAAAA,partBBBBBBBB");
        assertEquals("finished parts are skipped", "done", await(sx::status).getString("state"));
        sx.clear();
        assertFalse(sx.hasFile("sx001_p1.ogg"));

        // An invalid second id is reported by its position, while the valid first part still
        // counts as done.
        sx.start("partBBBBBBBB,bad id");
        s = await(sx::status);
        assertEquals("لينك رقم 2 مش مظبوط", s.getString("msg"));
        assertEquals(1, s.getInt("done"));
        sx.start("missingfile1");
        assertTrue(await(sx::status).getString("msg").startsWith("الجزء 1: السيرفر رد 404"));
        // After unshare the server answers with a page instead of the file, which the job reports
        // for part 1; clear runs first so B is fetched again.
        drive.unshare("partBBBBBBBB");
        sx.clear();
        sx.start("partBBBBBBBB");
        assertEquals("الجزء 1: جوجل درايف رجّع صفحة بدل الملف (اللينك مش متاح للكل)", await(sx::status).getString("msg"));
        // A zip with no audio entry and a file that is not a zip both end in err with the same
        // message.
        zip("partCCCCCCCC", "notes.txt", "100");
        sx.start("partCCCCCCCC");
        s = await(sx::status);
        assertEquals("err", s.getString("state"));
        assertEquals("الجزء 1 مش ملف صوت سليم", s.getString("msg"));
        Files.write(new File(tmp.getRoot(), "partDDDDDDDD").toPath(), "not a zip".getBytes());
        sx.start("partDDDDDDDD");
        assertEquals("الجزء 1 مش ملف صوت سليم", await(sx::status).getString("msg"));
    }

    /**
     * Builds a PDF of the given pages, each a filled rectangle whose colour depends on the page
     * count, padded with padding/pages/100 comment lines per page; pdf(2, 1100000) writes 5500
     * lines a page into uncompressed streams, so the padding counts toward the size.
     */
    static byte[] pdf(int pages, int padding) throws Exception {
        PDDocument d = new PDDocument();
        for (int p = 0; p < pages; p++) {
            PDPage page = new PDPage();
            d.addPage(page);
            PDPageContentStream c = new PDPageContentStream(d, page, PDPageContentStream.AppendMode.OVERWRITE, false);
            c.setNonStrokingColor(0.2f * pages, 0.2f, 0.6f);
            c.addRect(50, 50, 300, 400);
            c.fill();
            for (int i = 0; i < padding / pages / 100; i++)
                c.addComment(Long.toHexString(Double.doubleToLongBits(Math.random())) + "012345678901234567890123456789012345678901234567890123456789012345678901234");
            c.close();
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        d.save(o);
        d.close();
        return o.toByteArray();
    }

    @Test
    public void book() throws Exception {
        byte[] good = pdf(2, 1100000);
        assertTrue(good.length > 1000000);
        Files.write(new File(tmp.getRoot(), "bookBOOKBOOK").toPath(), good);
        // A book over 1 MB reports its size and page count and renders page 1 to book/p1.jpg
        // starting with the JPEG marker FF D8; a page past the end gives an empty string.
        sx.bookStart("bookBOOKBOOK");
        JSONObject s = await(sx::bookStatus);
        assertEquals(s.toString(), "done", s.getString("state"));
        assertEquals(good.length, s.getLong("size"));
        assertTrue(sx.bookHas());
        assertEquals(2, sx.bookPages());
        String jpg = sx.bookPage(1);
        assertEquals(new File(app().getFilesDir(), "book/p1.jpg").getAbsolutePath(), jpg);
        byte[] img = Files.readAllBytes(new File(jpg).toPath());
        assertTrue(img.length > 1000 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8);
        assertEquals("", sx.bookPage(2));
        byte[] first = Files.readAllBytes(new File(sx.bookPage(0)).toPath());
        // A three-page book replaces the first, and its page 0 image differs because the rectangle
        // colour follows the page count.
        Files.write(new File(tmp.getRoot(), "bookSECONDBK").toPath(), pdf(3, 1100000));
        sx.bookStart("bookSECONDBK");
        assertEquals("done", await(sx::bookStatus).getString("state"));
        assertEquals("the new book's pages are served", 3, sx.bookPages());
        assertFalse(java.util.Arrays.equals(first, Files.readAllBytes(new File(sx.bookPage(0)).toPath())));
        sx.bookDelete();
        assertFalse(sx.bookHas());
        assertEquals(0, sx.bookPages());

        // A one-page PDF without padding and 1.2 MB of zeros are both rejected with the same
        // message, and no book is kept.
        Files.write(new File(tmp.getRoot(), "bookSMALLPDF").toPath(), pdf(1, 0));
        sx.bookStart("bookSMALLPDF");
        assertEquals("الملف اللي نزل مش كتاب سليم. جرّب تاني.", await(sx::bookStatus).getString("msg"));
        Files.write(new File(tmp.getRoot(), "bookNOTAPDF1").toPath(), new byte[1200000]);
        sx.bookStart("bookNOTAPDF1");
        assertEquals("الملف اللي نزل مش كتاب سليم. جرّب تاني.", await(sx::bookStatus).getString("msg"));
        assertFalse(sx.bookHas());
        // An invalid id is refused at once, so the status is read without waiting.
        sx.bookStart("bad");
        assertEquals("لينك الكتاب مش مظبوط", new JSONObject(sx.bookStatus()).getString("msg"));
    }

    @Test
    public void dataPacks() throws Exception {
        // The pack's data/bible.gz entry is stored flat under packs, and asset returns its bytes
        // as unwrapped Base64; other names and ../ paths give nothing.
        zip("packPACKPACK", "data/bible.gz", "5000", "readme.txt", "10");
        sx.packStart("bible", "packPACKPACK");
        assertEquals("done", await(sx::packStatus).getString("state"));
        assertTrue(sx.packHas("bible"));
        assertTrue(sx.hasData("bible.gz"));
        byte[] gz = Files.readAllBytes(new File(app().getFilesDir(), "packs/bible.gz").toPath());
        assertEquals(5000, gz.length);
        assertEquals(Base64.encodeToString(gz, Base64.NO_WRAP), sx.asset("bible.gz"));
        assertFalse(sx.hasData("other.gz"));
        assertEquals("", sx.asset("../bible.gz"));
        // A zip without a data entry ends in err and leaves no pack.
        zip("packEMPTYZIP", "readme.txt", "10");
        sx.packStart("empty", "packEMPTYZIP");
        JSONObject s = await(sx::packStatus);
        assertEquals("err", s.getString("state"));
        assertEquals("الملف اللي نزل مش سليم. جرّب تاني.", s.getString("msg"));
        assertFalse(sx.packHas("empty"));
        // The name BAD is refused at once even with a valid id.
        sx.packStart("BAD", "packPACKPACK");
        assertEquals("لينك التحميل مش مظبوط", new JSONObject(sx.packStatus()).getString("msg"));
    }
}
