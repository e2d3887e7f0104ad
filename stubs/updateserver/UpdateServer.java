/*
 * Stands in for the app's update and changelog host, which can't be had here. It serves the files
 * of one folder over HTTP on this machine (update.json, changelog.json, APKs and patches) to GET
 * requests, a Range request answered 206 with its part, 404 for a missing file. Point the app at
 * it with the system property daftar.updates=http://localhost:<port>/.
 * Run: java -cp target/classes updateserver.UpdateServer <folder> <port>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer http;

    /** Serves folder on port (0 picks a free one) of localhost, until stop(). */
    public UpdateServer(File folder, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final File root = folder.getCanonicalFile();
        http.createContext("/", ex -> {
            try { serve(root, ex); } finally { ex.close(); }
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private static void serve(File root, HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("GET")) { ex.sendResponseHeaders(405, -1); return; }
        File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath()) || !f.isFile()) { ex.sendResponseHeaders(404, -1); return; }
        long length = f.length(), from = 0, to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        String name = f.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/updateserver/www");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        UpdateServer server = new UpdateServer(folder, port);
        System.out.println("serving " + folder + " on http://localhost:" + server.port() + "/");
    }
}
