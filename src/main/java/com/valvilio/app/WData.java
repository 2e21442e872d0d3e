/*
 * Holds the day-by-day widget data, read once from a raw JSON resource into a map keyed by "k" and
 * a list in file order. Both are static and shared by every caller in the process. Each lookup
 * calls load first, so the first caller pays the parse cost and later calls reuse the cached rows.
 * A failed load gives null or an empty list instead of an exception. The class also has key and
 * text helpers, an asset check for audio clips, and a raw-resource reader that returns "[]" on
 * failure.
 */
package com.valvilio.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WData {
    /**
     * Stays null until a full parse succeeds; load assigns map and ord only at the end, so a
     * failed parse leaves both null and the next call retries.
     */
    static Map<String,Row> map = null;
    static List<Row> ord = null;

    public static class Row {
        public String k = "";
        public String p = "";
        public String r = "";
        public String v = "";
        public String s = "";
        public String sp = "";
        public String va = "";
        public int i = 0;
        public List<String> sa = new ArrayList<String>();
    }

    /**
     * Synchronized together with the null check, so two first callers parse the resource only
     * once.
     */
    static synchronized void load(Context ctx) throws Exception {
        if (map != null) return;
        InputStream in = ctx.getResources().openRawResource(R.raw.wd_days);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        JSONArray arr = new JSONArray(new String(bos.toByteArray(), "UTF-8"));
        Map<String,Row> m = new HashMap<String,Row>();
        List<Row> list = new ArrayList<Row>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Row r = new Row();
            r.k = o.optString("k");
            r.i = o.optInt("i");
            r.p = o.optString("p");
            r.r = o.optString("r");
            r.v = o.optString("v");
            r.s = o.optString("s");
            r.sp = o.optString("sp");
            r.va = o.optString("va");
            JSONArray sa = o.optJSONArray("sa");
            if (sa != null) {
                for (int j = 0; j < sa.length(); j++) {
                    String s = sa.optString(j);
                    // Missing or empty entries of "sa" are dropped, so sa holds only non-empty
                    // strings.
                    if (s != null && s.length() > 0) r.sa.add(s);
                }
            }
            // A duplicate "k" replaces the earlier row in the map, while the list keeps both rows.
            m.put(r.k, r);
            list.add(r);
        }
        map = m;
        ord = list;
    }

    public static String pad2(int n) { return n < 10 ? ("0" + n) : String.valueOf(n); }
    /**
     * For example, 7 gives "007", 42 gives "042" and 123 gives "123".
     */
    public static String pad3(int n) { return n < 10 ? ("00" + n) : (n < 100 ? ("0" + n) : String.valueOf(n)); }

    public static Row today(Context ctx) {
        Calendar c = GregorianCalendar.getInstance();
        try { load(ctx); } catch (Throwable e) { return null; }
        // The key has the form dd/mm, so 5 March gives "05/03"; Calendar months start at 0, hence
        // the +1.
        String key = pad2(c.get(Calendar.DAY_OF_MONTH)) + "/" + pad2(c.get(Calendar.MONTH) + 1);
        return map.get(key);
    }

    public static String pClip(Row r) {
        if (r == null) return null;
        return "P" + pad3(r.i);
    }

    public static boolean hasClip(Context ctx, String clip) {
        if (clip == null || clip.length() == 0) return false;
        try {
            AssetFileDescriptor fd = ctx.getAssets().openFd("audio/q/" + clip + ".ogg");
            if (fd != null) {
                fd.close();
                return true;
            }
        } catch (Throwable t) {}
        return false;
    }

    public static String cut(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() <= max) return s;
        // Cuts at the last space at or before max, unless that space lies before max/2 or there is
        // none, in which case it cuts hard at max. With max 85 and the last space at index 30, 30
        // is below 42, so the text is cut at 85.
        int cut = s.lastIndexOf(' ', max);
        if (cut < max / 2) cut = max;
        return s.substring(0, cut).trim() + "\u2026";
    }

    public static List<Row> all(Context ctx) {
        try { load(ctx); } catch (Throwable e) { return new ArrayList<Row>(); }
        return ord == null ? new ArrayList<Row>() : ord;
    }

    public static Row get(Context ctx, String key) {
        try { load(ctx); } catch (Throwable e) { return null; }
        return map == null ? null : map.get(key);
    }

    public static String todayKey() {
        Calendar c = GregorianCalendar.getInstance();
        return pad2(c.get(Calendar.DAY_OF_MONTH)) + "/" + pad2(c.get(Calendar.MONTH) + 1);
    }

    public static String json(Context ctx, int resId) {
        try {
            InputStream in = ctx.getResources().openRawResource(resId);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable e) { return "[]"; }
    }
}
