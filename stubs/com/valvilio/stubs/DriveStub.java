package com.valvilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Drive's download address, on 127.0.0.1: serves the files of a folder by
 * id (the file's name). {@code uc?export=download&id=ID} answers the file's bytes; a file over
 * the given size answers an HTML page whose form (absolute action, hidden inputs) is resubmitted
 * with cf=1 for the bytes; an unknown id answers 404; an id marked not shared answers an HTML
 * page without a form.
 */
public class DriveStub {
    final HttpServer server;
    final File dir;
    final long confirmOver;
    final Set<String> hidden = new HashSet<String>();

    public DriveStub(File dir, long confirmOver) throws IOException {
        this.dir = dir;
        this.confirmOver = confirmOver;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/uc", this::handle);
        server.start();
    }

    /** The address to put in the app's "drive" setting. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void unshare(String id) { hidden.add(id); }

    public void stop() { server.stop(0); }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        String id = q.get("id");
        File f = id == null || id.contains("/") ? null : new File(dir, id);
        if (f == null || !f.isFile()) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        if (hidden.contains(id)) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body>You need access</body></html>".getBytes());
            return;
        }
        if (f.length() > confirmOver && !"1".equals(q.get("cf"))) {
            String page = "<html><body><form id=\"download-form\" action=\"" + base() + "uc\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"id\" value=\"" + id + "\">"
                    + "<input type=\"hidden\" name=\"export\" value=\"download\">"
                    + "<input type=\"hidden\" name=\"confirm\" value=\"t\">"
                    + "<input type=\"submit\" value=\"Download anyway\"></form></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream o = ex.getResponseBody();
        o.write(body);
        o.close();
    }
}
