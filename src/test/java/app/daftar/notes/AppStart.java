/*
 * The app's start in its host: creates the real MainActivity under Robolectric, takes it through
 * create, start and resume, asks the WebView's own client for the page it loaded, and prints what
 * the app shows. Run by the README's start command beside the replacement update server; its name
 * keeps it out of the test run.
 */
package app.daftar.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static { if (System.getProperty("daftar.updates") == null) System.setProperty("daftar.updates", "http://localhost:8765/"); }

    /** A GET as the WebView makes it for a page. */
    static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class)
            .create().start().resume().visible().windowFocusChanged(true).get();
        String url = shadowOf(a.web).getLastLoadedUrl();
        serve(a, url);
        // boot.html goes on to the start page with the same query.
        if (url.contains("boot.html")) serve(a, MainActivity.startUrl(1));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null) {
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("dialog: " + shadowOf(d).getTitle() + "\n"
                    + ((TextView) d.findViewById(android.R.id.message)).getText());
                return;
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("nothing shown");
    }

    static void serve(MainActivity a, String url) throws Exception {
        WebResourceResponse r = shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, get(url));
        System.out.println(url + " -> " + r.getStatusCode() + " " + r.getMimeType() + ", "
            + r.getData().readAllBytes().length + " bytes");
    }
}
