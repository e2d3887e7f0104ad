/*
 * Hosts a single-page web app in a full-screen WebView and connects it to native features.
 * onCreate records the version code and, when it changes, clears stored service workers. It then
 * sets up the WebView and its clients, handles the launching intent, and loads either the boot
 * page or the start page. GET requests to the app host are answered from bundled assets. The page
 * calls Bridge methods for files, tokens, bar colors, haptics and the update row, and native code
 * answers by evaluating page callbacks such as window.__tokCb and window.__pk through js(). State
 * passes between bridge calls and activity results through fields such as pendingId, pickId,
 * fileCb and shared.
 */
package app.daftar.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * BASE has the same host as HOST, so the start and boot pages built from it are answered by
     * shouldInterceptRequest rather than fetched.
     */
    static final String BASE         = "https://app-site.example/";
    // The system property daftar.updates points updates and changelog at another server.
    static final String UPDATE_URL   = System.getProperty("daftar.updates", BASE) + "update.json";
    static final String APP_ID       = "daftar";
    static final String CHANGELOG_URL = System.getProperty("daftar.updates", BASE) + "changelog.json";
    /**
     * Version code captured in onCreate. It stays 0 if the package lookup fails. handleIntent uses
     * it for reloads and buildTag reports it.
     */
    private int appVc       = 0;
    static final String HOST = "app-site.example";
    static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    /**
     * onActivityResult tells the three flows apart by these request codes, so they must stay
     * distinct.
     */
    static final int RC_AUTH = 77, RC_FILE = 78, RC_PICK = 79;
    /**
     * Static, so once any asset has been served it stays true for the rest of the process, even
     * across recreate(). Bridge.source() reports it.
     */
    static boolean servedFromAssets = false;
    /**
     * The chooser callback the WebView is waiting on. It is kept until onActivityResult answers
     * it, or until a newer chooser request answers it with null.
     */
    ValueCallback<Uri[]> fileCb;
    /**
     * pendingId is the page's id for an authorization waiting on RC_AUTH. pickId is the id of the
     * latest bridge pick. shared holds the last shared text as JSON until getShared() takes it.
     */
    String pendingId, pickId = "", shared;
    WebView web;
    /**
     * Starting color for the bars and WebView background. setBars replaces it, and barDark picks
     * the dialog palette.
     */
    int barColor = Color.parseColor("#FAF7F0");
    boolean barDark = false;
    private long lastBackAt = 0;

    // The version code in the query gives each build its own cache key.
    static String startUrl(int vc) { return BASE + "?v=" + vc; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.setStatusBarColor(barColor);          // status bar matches the page background
        w.setNavigationBarColor(barColor);

        // If the lookup throws, vc stays 0. On a first install the stored value defaults to 0, so
        // vc 42 against stored 0 counts as a version change.
        int vc = 0;
        try { vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception ignored) { }
        appVc = vc;
        SharedPreferences prefs = getSharedPreferences("updater", Context.MODE_PRIVATE);
        boolean versionChanged = prefs.getInt("opened_with_vc", 0) != vc;
        // The new code is stored before cleanup, so the next launch with the same code takes the
        // normal path even if cleanup fails.
        prefs.edit().putInt("opened_with_vc", vc).apply();
        // First launch of a new version: drop the WebView's stored service workers.
        if (versionChanged) {
            try {
                // Both candidate worker directories are deleted. deleteTree returns quietly for
                // one that does not exist, and any exception is swallowed so startup continues.
                File swDir = new File(getFilesDir().getParentFile(),
                        "app_webview/Service Worker");
                deleteTree(swDir);
                File defaultDir = new File(getFilesDir().getParentFile(), "app_webview/Default");
                deleteTree(new File(defaultDir, "Service Worker"));
            } catch (Throwable ignored) { }
            prefs.edit().putInt("cache_cleared_for", vc).apply();
        }

        // Removes files that Bridge.openFile wrote into cache/share, so those copies last only
        // until the next launch.
        try { deleteTree(new File(getCacheDir(), "share")); } catch (Throwable ignored) { }

        web = new WebView(this);
        // Clearing the cache on every launch, along with LOAD_NO_CACHE and the no-store headers in
        // asset(), keeps earlier responses from being reused.
        web.clearCache(true);
        if (versionChanged) {
            try { web.clearFormData(); } catch (Throwable ignored) { }
        }
        web.setBackgroundColor(barColor);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setScrollbarFadingEnabled(true);
        ViewGroup root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // File access is not needed here because bundled content comes through request
        // interception, not file URLs.
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setUserAgentString(s.getUserAgentString() + " DaftarAndroid/33");

        UpdateUi.INSTANCE.checkOnLaunch(this, UPDATE_URL, APP_ID);
        Changelog.refresh(getApplicationContext(), CHANGELOG_URL);

        // Registered before loadUrl, so window.DaftarNative exists on the first page loaded.
        web.addJavascriptInterface(new Bridge(), "DaftarNative");

        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Only plain GETs to the app host are served from the bundled assets.
                if (!"GET".equals(r.getMethod())) return null;
                Uri u = r.getUrl();
                // Returning null lets the WebView fetch the request from the network as usual.
                if (!HOST.equals(u.getHost())) return null;
                // asset() answers 404 for a missing file, so requests to the app host never reach
                // the network.
                return asset(u);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Same-origin navigation stays in the WebView; web, mail and phone links go to the system.
                if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) return false;
                // A null scheme becomes "" and falls through. Any scheme not in the list is
                // swallowed, because the method still returns true without starting anything.
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                if (scheme.equals("http") || scheme.equals("https")
                        || scheme.equals("mailto") || scheme.equals("tel")) {
                    // If no app handles the link, the exception is ignored and nothing opens.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                }
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Runs after every page load, but clearOldServiceWorker acts only once because of
                // its preference flag.
                clearOldServiceWorker();
            }
            // The renderer died: drop this WebView and rebuild the activity.
            @Override public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
                // Returning true tells the WebView the app handled the crash. The dead view is
                // destroyed and the activity rebuilt with a fresh one.
                try { v.destroy(); } catch (Exception ignored) {}
                recreate();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Answers an earlier, unanswered request with null so the page is not left waiting
                // on it.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                // createIntent builds the picker from the page's input attributes. Returning false
                // on failure tells the WebView no chooser opened, and fileCb is cleared.
                try { startActivityForResult(p.createIntent(), RC_FILE); return true; }
                catch (Exception e) { fileCb = null; return false; }
            }
            // alert/confirm/prompt are shown through the app's own themed dialog.
            @Override public boolean onJsConfirm(WebView v, String url, String msg, JsResult r) {
                // OK confirms. Both the cancel button and dismissing with back or an outside tap
                // cancel.
                jsDialog(null, msg, null, false,
                        new Ok() { public void run(String value) { r.confirm(); } },
                        new Runnable() { public void run() { r.cancel(); } },
                        new Runnable() { public void run() { r.cancel(); } });
                return true;
            }
            @Override public boolean onJsAlert(WebView v, String url, String msg, JsResult r) {
                // No cancel button is passed. Dismissing an alert still confirms it, so the page
                // always gets an answer.
                jsDialog(null, msg, null, false,
                        new Ok() { public void run(String value) { r.confirm(); } },
                        null,
                        new Runnable() { public void run() { r.confirm(); } });
                return true;
            }
            @Override public boolean onJsPrompt(WebView v, String url, String msg, String def, JsPromptResult r) {
                // Shows an input field prefilled with the page's default. OK returns the typed
                // text, and the button or dismissal cancels.
                jsDialog(null, msg, def, true,
                        new Ok() { public void run(String value) { r.confirm(value); } },
                        new Runnable() { public void run() { r.cancel(); } },
                        new Runnable() { public void run() { r.cancel(); } });
                return true;
            }
        });

        // A cold start only stores shared text. The page pulls it through getShared(), so no
        // script is run yet.
        handleIntent(getIntent(), false);

        // For example, with vc 42, a launch just after an upgrade opens boot.html?v=42, and later
        // launches open ?v=42.
        web.loadUrl(versionChanged ? bootUrl(vc) : startUrl(vc));
    }

    // After a version change the app starts through boot.html.
    static String bootUrl(int vc) { return BASE + "boot.html?v=" + vc; }

    // Serves a request from the bundled site/ assets; sw.js is answered with a self-removing worker.
    WebResourceResponse asset(Uri u) {
        // An empty or root path maps to /index.html, and "/notes/" becomes "/notes/index.html".
        String p = u.getPath();
        if (p == null || p.isEmpty() || p.equals("/")) p = "/index.html";
        if (p.endsWith("/")) p += "index.html";
        // Drops the leading slash so the path is relative to the site/ asset folder.
        String rel = p.substring(1);
        // Any path containing "..", such as "/a/../b", gets a 404 instead of being opened.
        if (rel.contains("..")) return notFound();
        Map<String, String> h = new HashMap<>();
        // The same no-cache headers go on every asset response, the generated worker included.
        h.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        h.put("Pragma", "no-cache");
        h.put("Expires", "0");
        // sw.js is never read from assets; this generated script answers every request for it.
        if (rel.equals("sw.js")) {
            // Worker that clears all caches and unregisters itself.
            byte[] noop = ("self.addEventListener('install',function(){self.skipWaiting()});"
                + "self.addEventListener('activate',function(e){e.waitUntil((async function(){"
                + "try{for(const k of await caches.keys())await caches.delete(k)}catch(x){}"
                + "try{await self.registration.unregister()}catch(x){}})())});").getBytes();
            return new WebResourceResponse("application/javascript", "utf-8", 200, "OK", h,
                new ByteArrayInputStream(noop));
        }
        try {
            // When the open succeeds, the stream is handed to the WebView in the response and the
            // served-from-bundle flag is set.
            InputStream in = getAssets().open("site/" + rel);
            servedFromAssets = true;
            String mime = mime(rel);
            // Text-like types get utf-8 and binary types get a null encoding. For example,
            // "app.js" becomes application/javascript in utf-8, and "logo.png" becomes image/png
            // with no encoding.
            String enc = (mime.startsWith("text/") || mime.contains("javascript")
                    || mime.contains("json") || mime.contains("svg")) ? "utf-8" : null;
            return new WebResourceResponse(mime, enc, 200, "OK", h, in);
        } catch (IOException e) { return notFound(); }
    }

    /**
     * Empty 404 body with no headers. asset() uses it for rejected paths and missing files.
     */
    WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
            new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    // Recursive delete; a missing directory is ignored.
    static void deleteTree(File d) {
        // Null or missing paths return at once, so callers can pass directories that may not
        // exist.
        if (d == null || !d.exists()) return;
        File[] kids = d.listFiles();
        // Children are deleted first because a directory must be empty before it can be deleted.
        // listFiles returns null for plain files and on I/O errors.
        if (kids != null) for (File k : kids) deleteTree(k);
        // The result of delete is ignored, so anything that cannot be removed stays without an
        // error.
        d.delete();
    }

    static String mime(String p) {
        // Lowercases with Locale.US so matching does not depend on device locale. "PHOTO.JPG"
        // gives image/jpeg, and an unknown extension gives application/octet-stream.
        String s = p.toLowerCase(Locale.US);
        if (s.endsWith(".html")||s.endsWith(".htm")) return "text/html";
        if (s.endsWith(".js"))   return "application/javascript";
        if (s.endsWith(".css"))  return "text/css";
        if (s.endsWith(".json")||s.endsWith(".webmanifest")) return "application/json";
        if (s.endsWith(".svg"))  return "image/svg+xml";
        if (s.endsWith(".png"))  return "image/png";
        if (s.endsWith(".jpg")||s.endsWith(".jpeg")) return "image/jpeg";
        if (s.endsWith(".webp")) return "image/webp";
        if (s.endsWith(".ico"))  return "image/x-icon";
        if (s.endsWith(".ttf"))  return "font/ttf";
        if (s.endsWith(".woff2"))return "font/woff2";
        if (s.endsWith(".woff")) return "font/woff";
        if (s.endsWith(".txt")||s.endsWith(".md")) return "text/plain";
        return "application/octet-stream";
    }

    // One-time unregister of service workers and caches in the page, gated by a preference flag.
    void clearOldServiceWorker() {
        try {
            SharedPreferences p = getSharedPreferences("app", Context.MODE_PRIVATE);
            // The flag is written before the script runs, so the cleanup happens at most once per
            // app data, even if the script fails.
            if (p.getBoolean("sw_clean_v16", false)) return;
            p.edit().putBoolean("sw_clean_v16", true).apply();
            // Fire-and-forget: the promises are not awaited and no result callback is passed.
            web.evaluateJavascript(
                "(function(){try{if(navigator.serviceWorker&&navigator.serviceWorker.getRegistrations){"
                + "navigator.serviceWorker.getRegistrations().then(function(rs){rs.forEach(function(r){r.unregister()})})}"
                + "if(window.caches&&caches.keys){caches.keys().then(function(ks){ks.forEach(function(k){caches.delete(k)})})}"
                + "}catch(e){}})()", null);
        } catch (Exception ignored) {}
    }

    // Shared text is kept for the page to fetch; a link to the app host reloads the start page.
    void handleIntent(Intent in, boolean warm) {
        if (in == null) return;
        if (Intent.ACTION_SEND.equals(in.getAction()) && in.getType() != null
                && in.getType().startsWith("text/")) {
            String plain = in.getStringExtra(Intent.EXTRA_TEXT);
            String subj  = in.getStringExtra(Intent.EXTRA_SUBJECT);
            try {
                JSONObject o = new JSONObject();
                // A missing subject or text is stored as "". A second share before the page reads
                // the first one replaces it.
                o.put("t", subj == null ? "" : subj);
                o.put("x", plain == null ? "" : plain);
                shared = o.toString();
            } catch (Exception ignored) {}
            // A warm intent reaches a page that is already loaded, so the page is told to check
            // for shared text.
            if (warm) js("window.__sharedCheck&&window.__sharedCheck()");
        } else if (warm && in.getData() != null && HOST.equals(in.getData().getHost())) {
            final String target = startUrl(appVc);
            runOnUiThread(new Runnable() { public void run() { web.loadUrl(target); } });
        }
    }

    /**
     * setIntent makes getIntent() return this newest intent.
     */
    @Override protected void onNewIntent(Intent in) { super.onNewIntent(in); setIntent(in); handleIntent(in, true); }

    @Override protected void onResume() {
        super.onResume();
        try { UpdateUi.INSTANCE.resume(this, UPDATE_URL, APP_ID); } catch (Throwable ignored) { }
    }

    @Override public void onBackPressed() {
        // Let the page flush pending saves before handling back.
        try { web.evaluateJavascript("(window.__flush&&window.__flush(),0)", null); } catch (Throwable ignored) { }
        // The callback gets the script result as JSON text. Only a page returning boolean true
        // gives "true", and a page without __back gives "false".
        web.evaluateJavascript("(window.__back?window.__back():false)", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                if ("true".equals(v)) return;                 // the page handled it
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A second back press within two seconds exits.
                        long now = System.currentTimeMillis();
                        // Presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms show the
                        // hint again and reset the timer.
                        if (now - lastBackAt < 2000) { finish(); return; }
                        lastBackAt = now;
                        try { Toast.makeText(MainActivity.this, "دوس رجوع تاني للخروج", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
                    }
                });
            }
        });
    }

    @Override protected void onPause() {
        // The page is asked to flush before super.onPause() runs.
        try { web.evaluateJavascript("(window.__flush&&window.__flush(),0)", null); } catch (Throwable ignored) { }
        super.onPause();
    }

    /**
     * evaluateJavascript must run on the UI thread, so calls from bridge methods and the picker
     * thread are posted there.
     */
    void js(final String code) {
        runOnUiThread(new Runnable() { public void run() {
            try { web.evaluateJavascript(code, null); } catch (Exception ignored) {}
        }});
    }

    // Quotes a string as a single-quoted JS literal.
    static String q(String s) { return s == null ? "null" : "'" + s.replace("\\","\\\\").replace("'","\\'").replace("\n"," ").replace("\r"," ") + "'"; }

    /**
     * Always passes three arguments. A missing token or error reaches the page as JavaScript null.
     */
    void tokenDone(String id, String token, String err) {
        js("window.__tokCb&&window.__tokCb(" + q(id) + "," + q(token) + "," + q(err) + ")");
    }

    /**
     * pendingId is set first so onActivityResult can match an RC_AUTH result to this id. Without a
     * resolution, the token goes straight back. With one, the consent screen opens and
     * onActivityResult delivers the token.
     */
    void authorize(final String id) {
        pendingId = id;
        try {
            AuthorizationRequest req = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(SCOPE))).build();
            Identity.getAuthorizationClient(this).authorize(req)
                .addOnSuccessListener(r -> {
                    if (r.hasResolution()) {
                        try { startIntentSenderForResult(r.getPendingIntent().getIntentSender(), RC_AUTH, null, 0, 0, 0); }
                        catch (IntentSender.SendIntentException e) { tokenDone(id, null, "resolution failed"); }
                    } else tokenDone(id, r.getAccessToken(), null);
                })
                .addOnFailureListener(e -> tokenDone(id, null, String.valueOf(e.getMessage())));
        } catch (Throwable t) {
            // Reached when building or sending the request throws. The page gets "auth
            // unavailable" and the pending id is cleared.
            pendingId = null;
            tokenDone(id, null, "auth unavailable");
        }
    }


    // Reads the picked files off the UI thread and hands each to the page as base64 chunks.
    void deliverPicked(Intent data) {
        // Multiple selections arrive as ClipData, and a single one as getData(). Null data leaves
        // the list empty, so nothing is sent.
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        if (data != null) {
            ClipData cd = data.getClipData();
            if (cd != null) for (int i = 0; i < cd.getItemCount(); i++) uris.add(cd.getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
        }
        // pickId is copied now, so a later pick() cannot change the id this batch reports.
        final String pid = pickId;
        new Thread(new Runnable() { public void run() {
            for (Uri u : uris) {
                try {
                    // The name defaults to "file" when the provider has no display name. A null
                    // type is sent as "".
                    String name = "file"; String mime = getContentResolver().getType(u);
                    Cursor c = getContentResolver().query(u, null, null, null, null);
                    if (c != null) try {
                        if (c.moveToFirst()) {
                            int ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                            if (ni >= 0) name = c.getString(ni);
                        }
                    } finally { c.close(); }
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[65536]; int n;
                    InputStream in = getContentResolver().openInputStream(u);
                    // Reading stops with the message "big" once more than 12,000,000 bytes are
                    // buffered, and the page gets that message through __pkErr.
                    try { while ((n = in.read(buf)) > 0) { bo.write(buf, 0, n); if (bo.size() > 12_000_000) throw new Exception("big"); } }
                    finally { in.close(); }
                    String b64 = Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
                    // transfer id shared by all chunks of this file
                    String xid = Long.toString(System.nanoTime(), 36);
                    // Chunks hold 524288 characters each. For example, 1,200,000 characters gives
                    // (1,200,000+524,287)/524,288 = 3 chunks, the last with 151,424 characters. An
                    // empty file still sends one empty chunk.
                    int total = Math.max(1, (b64.length() + 524287) / 524288);
                    for (int i = 0; i < total; i++)
                        js("window.__pk&&__pk(" + q(xid) + "," + q(pid) + "," + q(name) + "," + q(mime == null ? "" : mime)
                            + "," + i + "," + total + "," + q(b64.substring(i * 524288, Math.min(b64.length(), (i + 1) * 524288))) + ")");
                } catch (Exception e) { js("window.__pkErr&&__pkErr(" + q(String.valueOf(e.getMessage())) + ")"); }
            }
        }}).start();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RC_FILE answers the page's <input type=file>, RC_PICK the bridge's pick().
        if (requestCode == RC_PICK) { if (resultCode == Activity.RESULT_OK) deliverPicked(data); return; }
        // parseResult gives null on cancel, so the waiting input is still answered, and the
        // callback is then dropped.
        if (requestCode == RC_FILE && fileCb != null) { fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data)); fileCb = null; return; }
        // pendingId is cleared before the result is parsed, so a later duplicate result is
        // ignored.
        if (requestCode == RC_AUTH && pendingId != null) {
            String id = pendingId; pendingId = null;
            try {
                AuthorizationResult ar = Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
                tokenDone(id, ar.getAccessToken(), null);
            } catch (Exception e) { tokenDone(id, null, String.valueOf(e.getMessage())); }
        }
    }

    // Themed dialog used for alert, confirm and prompt; the cancel button appears only when onNeg is given.
    interface Ok { void run(String value); }
    /**
     * These colors follow barDark as last set by setBars, so each dialog matches the page theme at
     * the moment it opens.
     */
    int card()  { return barDark ? Color.parseColor("#222526") : Color.WHITE; }
    int text()  { return Color.parseColor(barDark ? "#E8E6E0" : "#222222"); }
    int accent(){ return Color.parseColor(barDark ? "#5FB39C" : "#2F6F5E"); }
    int line()  { return Color.parseColor(barDark ? "#34383A" : "#E7E2D6"); }
    /**
     * If the bundled font cannot be loaded, the default typeface of the same weight is used.
     */
    Typeface tf(boolean bold){ try { return getResources().getFont(bold ? R.font.plexarabic_bold : R.font.plexarabic); } catch (Exception e) { return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT; } }
    void jsDialog(String title, String msg, final String defVal, boolean withInput,
                  final Ok onOk, final Runnable onNeg, final Runnable onCancel) {
        final Dialog dlg = new Dialog(MainActivity.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(MainActivity.this); box.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left layout, so text and buttons run from the right.
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = dp(22); box.setPadding(p, p, p, dp(10));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(card()); bg.setCornerRadius(dp(20));
        bg.setStroke(dp(1), line()); box.setBackground(bg);
        if (title != null && !title.isEmpty()) {
            TextView t = new TextView(MainActivity.this); t.setText(title); t.setTextColor(text()); t.setTypeface(tf(true));
            t.setTextSize(17f); t.setPadding(0,0,0,dp(8)); box.addView(t);
        }
        TextView m = new TextView(MainActivity.this); m.setText(msg == null ? "" : msg); m.setTextColor(text()); m.setTypeface(tf(false));
        m.setTextSize(15f); m.setLineSpacing(dp(4), 1f); box.addView(m);
        final EditText inp;
        if (withInput) {
            inp = new EditText(MainActivity.this); inp.setText(defVal == null ? "" : defVal); inp.setTextColor(text()); inp.setTypeface(tf(false));
            inp.setTextSize(16f); inp.setInputType(android.text.InputType.TYPE_CLASS_TEXT); inp.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            inp.setPadding(dp(10),dp(10),dp(10),dp(10));
            GradientDrawable ibg = new GradientDrawable(); ibg.setColor(barDark ? Color.parseColor("#17191A") : Color.parseColor("#FAF7F0"));
            ibg.setCornerRadius(dp(12)); ibg.setStroke(dp(1), line()); inp.setBackground(ibg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin=dp(14); box.addView(inp, lp);
        } else inp = null;
        LinearLayout btns = new LinearLayout(MainActivity.this); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.END); btns.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp2.topMargin=dp(10); box.addView(btns, lp2);
        // Only confirm and prompt pass onNeg, so alerts show a single button.
        if (onNeg != null) {
            TextView neg = button("إلغاء", false);
            neg.setOnClickListener(v -> { dlg.dismiss(); if (onNeg != null) onNeg.run(); });
            btns.addView(neg);
        }
        TextView done = button("تمام", true);
        // The dialog closes before the callback runs. Without an input field, the value is "".
        done.setOnClickListener(v -> { String value = inp == null ? "" : inp.getText().toString(); dlg.dismiss(); if (onOk != null) onOk.run(value); });
        btns.addView(done);
        dlg.setContentView(box);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(0.45f);
            w.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        // Back or an outside tap cancels the dialog and runs onCancel. Button taps call dismiss(),
        // which does not fire this listener, so each JsResult is answered once.
        dlg.setOnCancelListener(d -> { if (onCancel != null) onCancel.run(); });
        dlg.show();
        // Width is set after show(), at 88% of the screen: 1080 px gives 950 px. Height wraps the
        // content.
        if (w != null) w.setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.88f), LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Buttons are text views with a ripple. The ripple tint is fixed green at low alpha in both
     * themes.
     */
    TextView button(String label, boolean primary) {
        TextView t = new TextView(MainActivity.this); t.setText(label); t.setTextSize(15f); t.setTypeface(tf(true));
        t.setTextColor(primary ? accent() : Color.parseColor(barDark ? "#9A9890" : "#7A766B"));
        // 16 dp padding left and right, 12 dp top and bottom.
        int hp = dp(16), vp = dp(12); t.setPadding(hp, vp, hp, vp);
        t.setGravity(Gravity.CENTER); t.setClickable(true);
        RippleDrawable r = new RippleDrawable(ColorStateList.valueOf(0x332F6F5E), null, null);
        t.setBackground(r);
        return t;
    }
    /**
     * Rounds density times v. At density 2.75, dp(22) is 60.5, which rounds to 61 px.
     */
    int dp(int v) { return Math.round(getResources().getDisplayMetrics().density * v); }

    // Off-screen view the updater fills in; its text is read back for the page's Settings row.
    private TextView updRowView;
    /**
     * volatile because it is written on the UI thread and read from bridge calls on another
     * thread.
     */
    private volatile String updRowText;

    /**
     * The view is created once and never attached to the screen. After refreshSettingsRow fills
     * it, its text is copied 400 ms later, so a caller sees text from an earlier refresh.
     */
    private void refreshUpdRow() {
        runOnUiThread(new Runnable() { public void run() {
            try {
                if (updRowView == null) {
                    updRowView = new TextView(MainActivity.this);
                    updRowView.setText(getString(R.string.set_update_hint));
                }
                UpdateUi.INSTANCE.refreshSettingsRow(MainActivity.this, updRowView);
                web.postDelayed(new Runnable() { public void run() {
                    try { updRowText = updRowView == null || updRowView.getText() == null ? "" : updRowView.getText().toString(); }
                    catch (Throwable ignored) { }
                }}, 400);
            } catch (Throwable ignored) { }
        }});
    }

    // ─── JavaScript ↔ Native bridge ─────────────────────────────
    class Bridge {
        /**
         * Returns "" if the package lookup fails, so buildTag() would give " (42)" for version
         * code 42.
         */
        private String pkgVerName() {
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }
        // "<versionName> (<versionCode>)"
        @JavascriptInterface public String buildTag() { return pkgVerName() + " (" + appVc + ")"; }
        @JavascriptInterface public String source()   { return servedFromAssets ? "bundle" : "network"; }
        @JavascriptInterface public String version()  { return pkgVerName(); }
        /**
         * Returns whatever Changelog keeps from the fetch started in onCreate.
         */
        @JavascriptInterface public String changelogJson() { return Changelog.cached(MainActivity.this); }
        /**
         * Bridge calls arrive off the UI thread, so the update action is posted to it.
         */
        @JavascriptInterface public void checkUpdates() { runOnUiThread(new Runnable() { public void run() { UpdateUi.INSTANCE.rowTapped(MainActivity.this, UPDATE_URL, APP_ID); } }); }
        /**
         * Each call starts a refresh but returns the text stored by the last one. Before any
         * refresh finishes, it returns the hint string.
         */
        @JavascriptInterface public String updateRow() {
            try {
                refreshUpdRow();
                String t = updRowText; if (t == null) t = getString(R.string.set_update_hint);
                String ready = getString(R.string.set_update_ready);
                // format one string for the page: "ready|<text>" / "hint|<text>"
                return (ready.equals(t) ? "ready|" : "hint|") + t;
            } catch (Throwable ignored) { return ""; }
        }
        /**
         * Read-once: the value is cleared as it is returned, so a second call gives "".
         */
        @JavascriptInterface public String getShared() {
            String s = shared; shared = null; return s == null ? "" : s;
        }
        // Opens the system file picker; results reach the page through deliverPicked.
        @JavascriptInterface public void pick(String kind, String id) {
            // pickId is set before the picker opens, and deliverPicked copies it when results
            // arrive.
            runOnUiThread(new Runnable() { public void run() {
                try {
                    pickId = id;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("image".equals(kind) ? "image/*" : "*/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(Intent.createChooser(i, null), RC_PICK);
                } catch (Exception e) { js("window.__pkErr&&__pkErr('picker')"); }
            }});
        }
        // Writes a base64 file to the cache and opens it in another app.
        @JavascriptInterface public void openFile(String name, String mime, String b64) {
            // Runs on the bridge thread, so toasts are posted to the UI thread.
            try {
                File dir = new File(getCacheDir(), "share");
                if (!dir.exists()) dir.mkdirs();
                // Replaces characters such as / : * ? " < > | with "_", so "a/b:c.txt" becomes
                // "a_b_c.txt". A file with the same name is overwritten.
                String safe = (name == null ? "file" : name).replaceAll("[\\/:*?\"<>|]", "_");
                File f = new File(dir, safe);
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(Base64.decode(b64, Base64.DEFAULT));
                fo.close();
                // The provider authority is the package name plus ".files".
                Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files", f);
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, mime == null ? "*/*" : mime);
                // The viewer gets temporary read access to the content URI. NEW_TASK is added to
                // the intent.
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The inner catch handles the case where no app opens the type. The outer catch
                // covers write and URI errors, each with its own toast.
                try { startActivity(view); }
                catch (Exception e) { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "مفيش تطبيق يفتح الملف ده", Toast.LENGTH_LONG).show(); } }); }
            } catch (Exception e) { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "فشل فتح الملف", Toast.LENGTH_LONG).show(); } }); }
        }

        // Saves a base64 blob to the public Downloads collection via MediaStore.
        @JavascriptInterface public void saveFile(String name, String mime, String b64) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                // Inserts an entry in the shared Downloads collection and writes the decoded bytes
                // to it. An exception from the insert, open or write shows the failure toast
                // instead.
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                java.io.OutputStream out = getContentResolver().openOutputStream(u);
                out.write(Base64.decode(b64, Base64.DEFAULT));
                out.close();
                runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "اتحفظ في التنزيلات: " + name, Toast.LENGTH_LONG).show(); } });
            } catch (Exception e) { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "فشل الحفظ", Toast.LENGTH_LONG).show(); } }); }
        }

        // Colors the status bar, navigation bar and background; sets the bar icons light/dark.
        @JavascriptInterface public void setBars(String hex, boolean dark) {
            // An unparsable color is ignored entirely, and the bars and fields stay as they were.
            int c; try { c = Color.parseColor(hex); } catch (Exception e) { return; }
            // The fields are updated at once on the bridge thread, so a dialog opened next already
            // uses the new theme.
            barColor = c; barDark = dark;
            runOnUiThread(new Runnable() { public void run() {
                try {
                    getWindow().setStatusBarColor(barColor);
                    getWindow().setNavigationBarColor(barColor);
                    web.setBackgroundColor(barColor);
                    // dark icons on the light theme, light icons on the dark theme
                    int f = barDark ? 0
                        : (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    getWindow().getDecorView().setSystemUiVisibility(f);
                    getWindow().getDecorView().setBackgroundColor(barColor);
                } catch (Exception ignored) {}
            }});
        }
        // Short vibration, at least 5 ms.
        @JavascriptInterface public void haptic(final int ms) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Values below 5 ms, including 0 and negatives, become 5 ms.
                    vib.vibrate(VibrationEffect.createOneShot(Math.max(5, ms), VibrationEffect.DEFAULT_AMPLITUDE));
                } catch (Exception ignored) {}
            }});
        }
        @JavascriptInterface public void requestToken(final String id) {
            // Authorization runs on the UI thread. The page gets its answer through __tokCb with
            // the same id.
            runOnUiThread(new Runnable() { public void run() { authorize(id); } });
        }
        @JavascriptInterface public void open(String url) {
            try {
                Uri u = Uri.parse(url);
                // The scheme is lowercased before checking, so "HTTPS:" passes. This accepts the
                // same schemes as shouldOverrideUrlLoading.
                String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
                // Other schemes are dropped silently, and parse or launch errors are swallowed.
                if (!s.equals("http") && !s.equals("https") && !s.equals("mailto") && !s.equals("tel")) return;
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            } catch (Exception ignored) {}
        }
    }
}
