/*
 * Fetches a JSON release feed over HTTP on a background thread and stores the body in private
 * SharedPreferences, which cached() reads back synchronously. The two methods share only that
 * preferences file and key, so readers see the previous copy, or "", until a fetch succeeds.
 */
package app.daftar.notes;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The release feed: a small JSON list of versions and their changes.
 *
 * Each successful fetch is written to SharedPreferences so readers can use
 * that copy immediately without waiting on the network.
 * Best-effort throughout; failures are silently ignored.
 */
final class Changelog {
    private static final String PREFS = "daftar-changelog";
    private static final String KEY = "json";
    /**
     * The cap is 204,800 bytes; any body larger than this is never stored.
     */
    private static final int MAX_BYTES = 200 * 1024;

    private Changelog() {}

    /** Everything fetched so far, or "" when nothing ever arrived. */
    static String cached(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Fetch the feed on a background thread and cache it. Silent on any failure. */
    static void refresh(Context ctx, final String url) {
        // The worker thread keeps only the application context, so it holds no reference to the
        // caller's context while it runs.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                // Any status other than 200 leaves the existing cached copy untouched; the finally
                // block still disconnects.
                if (connection.getResponseCode() != 200) return;

                InputStream in = connection.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // Reading stops once the buffer passes the cap, so memory holds at most
                    // MAX_BYTES plus one 8192-byte chunk.
                    if (buf.size() > MAX_BYTES) break;
                }
                in.close();
                // An oversized feed is dropped, not cached.
                if (buf.size() > MAX_BYTES) return;
                // Trimming removes leading whitespace so the startsWith check below sees the first
                // real character.
                String body = buf.toString("UTF-8").trim();

                // Refuse a body that doesn't look like the versions feed rather than caching it.
                if (!body.startsWith("{") || body.indexOf("\"versions\"") < 0) return;
                // apply() writes asynchronously, so cached() may briefly still return the older
                // value.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, body).apply();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }}).start();
    }
}
