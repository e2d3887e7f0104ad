/*
 * Tests MainActivity's WebView client as a local server for the app host. GET requests to that
 * host are answered from the site/ assets without caching, while other methods and hosts fall
 * through to the network when the client returns null. asset applies the path rules and MIME
 * types. The last test covers where links and bridge open calls go: links on the app host stay in
 * the WebView, a mailto link becomes an ACTION_VIEW intent, and intent: and javascript: URLs start
 * nothing.
 */
package app.daftar.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Serving the bundled site, and where links go. */
public class SiteTest extends AppTest {
    /**
     * Reports a user gesture, as a tapped link would.
     */
    static WebResourceRequest request(final String method, final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void appHostGetsAreServedFromAssets() throws Exception {
        MainActivity a = start();
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // The root URL with a query string is answered with index.html.
        WebResourceResponse r = c.shouldInterceptRequest(a.web, request("GET", "https://app-site.example/?v=1"));
        assertEquals(200, r.getStatusCode());
        assertEquals("utf-8", r.getEncoding());
        assertTrue(r.getResponseHeaders().get("Cache-Control").contains("no-store"));
        byte[] index = a.getAssets().open("site/index.html").readAllBytes();
        assertArrayEquals(index, r.getData().readAllBytes());
        // After a page is served from assets, the bridge reports its source as bundle.
        assertEquals("bundle", ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("DaftarNative")).source());
        // null leaves the request to the WebView itself.
        assertNull(c.shouldInterceptRequest(a.web, request("POST", "https://app-site.example/")));
        assertNull(c.shouldInterceptRequest(a.web, request("GET", "https://other.example/")));
    }

    @Test public void assetRules() throws Exception {
        MainActivity a = start();
        // A directory path, a path with .. segments and a missing file each give a 404 response.
        assertEquals(404, a.asset(Uri.parse("https://app-site.example/notes/")).getStatusCode());
        assertEquals(404, a.asset(Uri.parse("https://app-site.example/a/../index.html")).getStatusCode());
        assertEquals(404, a.asset(Uri.parse("https://app-site.example/missing.png")).getStatusCode());
        // sw.js is answered with a script containing unregister.
        WebResourceResponse sw = a.asset(Uri.parse("https://app-site.example/sw.js"));
        assertEquals(200, sw.getStatusCode());
        assertEquals("application/javascript", sw.getMimeType());
        assertTrue(new String(sw.getData().readAllBytes()).contains("unregister"));
        // The extension is matched regardless of case, and unknown extensions fall back to
        // octet-stream.
        assertEquals("image/jpeg", MainActivity.mime("PHOTO.JPG"));
        assertEquals("application/octet-stream", MainActivity.mime("x.bin"));
    }

    @Test public void linksStayOpenInTheSystemOrAreSwallowed() {
        MainActivity a = start();
        ShadowActivity s = shadowOf(a);
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // false keeps a link on the app host inside the WebView and starts no activity.
        assertFalse(c.shouldOverrideUrlLoading(a.web, request("GET", "https://app-site.example/x")));
        assertNull(s.getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(a.web, request("GET", "mailto:a@b.example")));
        Intent view = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:a@b.example", view.getDataString());
        // intent: URLs are consumed (true) but start no activity.
        assertTrue(c.shouldOverrideUrlLoading(a.web, request("GET", "intent://x#Intent;end")));
        assertNull(s.getNextStartedActivity());

        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("DaftarNative");
        // open accepts an upper-case HTTPS scheme and passes the URL on unchanged.
        b.open("HTTPS://other.example/p");
        assertEquals("HTTPS://other.example/p", s.getNextStartedActivity().getDataString());
        b.open("javascript:alert(1)");
        assertNull(s.getNextStartedActivity());
    }
}
