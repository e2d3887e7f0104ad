/*
 * Calls the DaftarNative bridge directly, as the page would, and checks what each call leaves
 * behind: started intents, files in the cache, bytes written through the content resolver, toasts,
 * the status bar colour, vibration, and the script evaluated back into the WebView. The pick and
 * token tests end by reading the WebView's last evaluated JavaScript, because that is how their
 * results reach the page.
 */
package app.daftar.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import com.google.android.gms.auth.api.identity.AuthorizationClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The DaftarNative bridge as the page calls it. */
public class BridgeTest extends AppTest {
    /**
     * NO_WRAP keeps the base64 on one line with no line breaks inside it.
     */
    static String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP); }

    @Test public void bridgeReportsTheBuildAndHandsFilesOn() throws Exception {
        MainActivity a = start();
        MainActivity.Bridge b = PageTest.bridge(a);
        assertEquals("1.0 (1)", b.buildTag());
        assertEquals("1.0", b.version());

        b.openFile("a/b.txt", "text/plain", b64("hi"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The slash in a/b.txt comes out as an underscore, so the file lands flat in share/ under
        // the cache dir and is offered through the files content authority.
        assertEquals("content://app.daftar.notes.files/share/a_b.txt", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hi", new String(Files.readAllBytes(new File(a.getCacheDir(), "share/a_b.txt").toPath())));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Tells Robolectric's resolver where a write to Downloads row 1 goes, so the bytes
        // saveFile writes can be read back from saved.
        shadowOf(a.getContentResolver()).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        b.saveFile("note.txt", "text/plain", b64("note"));
        // Waits on the looper for the toast before checking the saved bytes.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("اتحفظ في التنزيلات: note.txt", ShadowToast.getTextOfLatestToast());
        assertEquals("note", saved.toString());

        // An unparsable colour is sent first. The valid one after it must still take effect, and
        // it is the only one the assertion checks.
        b.setBars("nonsense", true);
        b.setBars("#17191A", true);
        b.haptic(1);
        // Idles the main looper so that work posted by setBars and haptic runs before the checks.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(Color.parseColor("#17191A"), a.getWindow().getStatusBarColor());
        // haptic(1) results in a 5 ms vibration.
        assertEquals(5, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /** The page's picked file, as its last script call. */
    static String picked(MainActivity a, int bytes) throws Exception {
        PageTest.bridge(a).pick("image", "p1");
        shadowOf(a.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File f = new File(a.getCacheDir(), "pick.bin");
        Files.write(f.toPath(), new byte[bytes]);
        // Sets the last evaluated script to empty, so the wait below can tell when the pick's
        // answer arrives.
        a.web.evaluateJavascript("", null);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        until(() -> !"".equals(shadowOf(a.web).getLastEvaluatedJavascript()));
        return shadowOf(a.web).getLastEvaluatedJavascript();
    }

    @Test public void pickedFilesReachThePageInChunksUnlessTooBig() throws Exception {
        MainActivity a = start();
        // 400,000 bytes are 533,336 base64 characters: a full chunk, then 9,048.
        String last = picked(a, 400_000);
        assertTrue(last, last.startsWith("window.__pk&&__pk("));
        assertTrue(last.contains(",'p1','file','',1,2,'"));
        // Subtracts the two-character opener ,' and the closer '), leaving the last chunk's
        // length. 533,336 minus one full chunk of 524,288 is 9,048.
        assertEquals(9048, last.length() - last.lastIndexOf(",'") - 4);
        // A file of 12,000,001 bytes produces no chunks at all, only the 'big' error call.
        assertEquals("window.__pkErr&&__pkErr('big')", picked(a, 12_000_001));
    }

    @Test public void tokenRequestGoesThroughConsentToThePage() throws Exception {
        MainActivity a = start();
        PageTest.bridge(a).requestToken("t1");
        shadowOf(a.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        // requestToken starts the consent intent for result under RC_AUTH. The test answers it by
        // calling onActivityResult itself.
        assertEquals(AuthorizationClient.CONSENT_ACTION, consent.intent.getAction());
        assertEquals(MainActivity.RC_AUTH, consent.requestCode);
        a.onActivityResult(MainActivity.RC_AUTH, Activity.RESULT_OK,
            new Intent().putExtra(AuthorizationClient.EXTRA_ACCESS_TOKEN, "tok"));
        shadowOf(a.getMainLooper()).idle();
        assertEquals("window.__tokCb&&window.__tokCb('t1','tok',null)", shadowOf(a.web).getLastEvaluatedJavascript());

        PageTest.bridge(a).requestToken("t2");
        shadowOf(a.getMainLooper()).idle();
        // A cancelled consent gives the page a null token and a non-null error string for request
        // t2.
        a.onActivityResult(MainActivity.RC_AUTH, Activity.RESULT_CANCELED, new Intent());
        shadowOf(a.getMainLooper()).idle();
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().startsWith("window.__tokCb&&window.__tokCb('t2',null,'"));
    }
}
