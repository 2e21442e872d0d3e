import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build step after aapt: swaps two resource type ids in a packaged APK, in place.
 * aapt v1 keeps type 0x01 for attr, while R.java has its colours at 0x7f01xxxx; public.xml pins
 * them at a free type and this moves them back. It touches resources.arsc (the type string pool's
 * order, the typeSpec/type chunk ids) and every reference to either type in the arsc and in the
 * compiled XML files. Usage: java tools/SwapTypes.java app.ap_ 1 9
 */
public class SwapTypes {
    static int a, b;

    public static void main(String[] args) throws Exception {
        Path apk = Paths.get(args[0]);
        a = Integer.parseInt(args[1]); b = Integer.parseInt(args[2]);
        Path tmp = Paths.get(args[0] + ".tmp");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                byte[] d = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) table(d);
                if (e.getName().equals("resources.arsc") || e.getName().endsWith(".xml")) refs(d);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(d);
                    n.setSize(d.length); n.setCompressedSize(d.length); n.setCrc(crc.getValue());
                }
                out.putNextEntry(n); out.write(d); out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static int swap(int id) { return id == a ? b : id == b ? a : id; }

    /** The package chunk: its type names and the ids of its typeSpec and type chunks. */
    static void table(byte[] d) {
        ByteBuffer bb = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int pos = bb.getShort(2) & 0xffff;
        while (pos < d.length) {
            int type = bb.getShort(pos) & 0xffff, size = bb.getInt(pos + 4);
            if (type == 0x0200) {
                int hdr = bb.getShort(pos + 2) & 0xffff;
                int pool = pos + bb.getInt(pos + 268);
                // string offsets follow the pool's 28-byte header; type id n is string n-1
                int oa = pool + 28 + 4 * (a - 1), ob = pool + 28 + 4 * (b - 1);
                int t = bb.getInt(oa); bb.putInt(oa, bb.getInt(ob)); bb.putInt(ob, t);
                int p = pos + hdr;
                while (p < pos + size) {
                    int ct = bb.getShort(p) & 0xffff;
                    if (ct == 0x0201 || ct == 0x0202) d[p + 8] = (byte) swap(d[p + 8] & 0xff);
                    p += bb.getInt(p + 4);
                }
            }
            pos += size;
        }
    }

    /** Typed values (size 8, reference or attribute) that point at 0x7fAAxxxx or 0x7fBBxxxx. */
    static void refs(byte[] d) {
        for (int i = 0; i + 8 <= d.length; i++) {
            if (d[i] == 8 && d[i + 1] == 0 && d[i + 2] == 0 && (d[i + 3] == 1 || d[i + 3] == 2)
                    && (d[i + 7] & 0xff) == 0x7f && ((d[i + 6] & 0xff) == a || (d[i + 6] & 0xff) == b)) {
                d[i + 6] = (byte) swap(d[i + 6] & 0xff);
                i += 7;
            }
        }
    }
}
