/*
 * Checks the first launch of a version code. Service worker data left under app_webview is
 * removed, the boot page is loaded, and version code 1 is saved under opened_with_vc. A second
 * activity created afterwards therefore goes straight to the start page, and the start URL itself
 * is served as text/html.
 */
package app.daftar.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test public void startLoadsBootPageOnceThenStartPageAndServesIt() {
        // A nested directory plays leftover service worker storage; after create, its Service
        // Worker parent must be gone.
        File workers = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_webview/Service Worker/x");
        assertTrue(workers.mkdirs());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertFalse(workers.getParentFile().exists());
        assertEquals(MainActivity.bootUrl(1), shadowOf(a.web).getLastLoadedUrl());
        assertEquals(1, a.getSharedPreferences("updater", Context.MODE_PRIVATE).getInt("opened_with_vc", 0));
        WebResourceResponse r = a.asset(Uri.parse(MainActivity.startUrl(1)));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        MainActivity b = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(MainActivity.startUrl(1), shadowOf(b.web).getLastLoadedUrl());
    }
}
