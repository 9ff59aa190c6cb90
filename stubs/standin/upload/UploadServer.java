/*
 * Stand-in for the upload server the plugin's Uploader sends images to (dji2.upload.url): a small
 * HTTP server on this machine that stores the body of each PUT <url>/<session>/<file> as
 * <folder>/<session>/<file>.
 */
package standin.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadServer {
    private final File folder;
    private HttpServer server;

    public UploadServer(File folder) {
        this.folder = folder;
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port bound. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 8);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    exchange.sendResponseHeaders(store(exchange), -1);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Stores a PUT's body; answers the HTTP status. */
    private int store(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            return 405;
        }
        // The last two path segments, after the URL's own path, are the session and the file.
        String[] segments = exchange.getRequestURI().getPath().split("/");
        if (segments.length < 3) {
            return 400;
        }
        String session = segments[segments.length - 2];
        String name = segments[segments.length - 1];
        if (session.isEmpty() || name.isEmpty() || session.startsWith(".") || name.startsWith(".")) {
            return 400;
        }
        File target = new File(new File(folder, session), name);
        target.getParentFile().mkdirs();
        try (InputStream body = exchange.getRequestBody()) {
            Files.copy(body, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return 201;
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the stand-in: arguments are the folder to store into and the port (default 8082). */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "uploads");
        int port = new UploadServer(folder).start(args.length > 1 ? Integer.parseInt(args[1]) : 8082);
        System.out.println("Upload server stand-in at http://127.0.0.1:" + port + "/ storing into " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
