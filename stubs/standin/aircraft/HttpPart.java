package standin.aircraft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Part of the aircraft stand-in (see Aircraft): the camera's HTTP side. It serves the SD card
 * under /DCIM/ as directory pages, one table row a line (name link, then the m, s and t cells),
 * sizes in bytes followed by "b", and every file's bytes. Without a card it answers 404.
 */
public class HttpPart {
    private final Aircraft aircraft;

    HttpPart(Aircraft aircraft) {
        this.aircraft = aircraft;
    }

    /** Listens on the port (0 picks one) and returns the port bound. */
    int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 8);
        server.createContext("/DCIM/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String dir = "/DCIM/" + MediaStore.DIR + "/";
        MediaStore media = aircraft.media;
        byte[] body = null;
        String type = "text/html";
        if (path.equals("/DCIM/") && media.isInserted()) {
            body = page(path, row(MediaStore.DIR + "/", System.currentTimeMillis(), -1, "Directory"));
        } else if (path.equals(dir) && media.isInserted()) {
            StringBuilder rows = new StringBuilder();
            for (MediaStore.Entry e : media.list()) {
                rows.append(row(e.name, e.time, e.bytes.length, mime(e.name)));
            }
            body = page(path, rows.toString());
        } else if (path.startsWith(dir)) {
            MediaStore.Entry e = media.get(path.substring(dir.length()));
            if (e != null) {
                body = e.bytes;
                type = mime(e.name);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
        if (body == null) {
            body = "404 - Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String mime(String name) {
        return name.endsWith(".JPG") ? "image/jpeg" : name.endsWith(".MP4") ? "video/mp4" : "application/octet-stream";
    }

    private static byte[] page(String path, String rows) {
        String html = "<html><head><title>Index of " + path + "</title></head><body><h2>Index of " + path
                + "</h2>\n<table summary=\"Directory Listing\">\n"
                + "<tr><th class=\"n\">Name</th><th class=\"m\">Last Modified</th><th class=\"s\">Size</th>"
                + "<th class=\"t\">Type</th></tr>\n"
                + row("../", -1, -1, "Directory") + rows + "</table>\n</body></html>\n";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String row(String href, long time, long size, String type) {
        String name = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
        String when = time < 0 ? "&nbsp;" : new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US).format(new Date(time));
        return "<tr><td class=\"n\"><a href=\"" + href + "\">" + name + "</a></td><td class=\"m\">" + when
                + "</td><td class=\"s\">" + (size < 0 ? "- &nbsp;" : size + "b") + "</td><td class=\"t\">" + type
                + "</td></tr>\n";
    }
}
