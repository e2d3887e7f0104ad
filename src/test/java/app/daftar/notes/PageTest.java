/*
 * Robolectric tests of how MainActivity hosts its WebView. They cover share and view intents
 * arriving at launch and while running, the back key routed through the page's __back, themed
 * dialogs for JavaScript alert, confirm and prompt, the file input callback, and recovery when the
 * renderer dies. bridge is also used by the other test classes to reach DaftarNative. views and
 * text walk a dialog's view tree to find its labels and buttons by their shown text.
 */
package app.daftar.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch intents, back, the page's dialogs and file input, a dead renderer. */
public class PageTest extends AppTest {
    static MainActivity.Bridge bridge(MainActivity a) {
        // Looks up the interface under the name the page uses, DaftarNative, on the activity's web
        // field.
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("DaftarNative");
    }

    @Test public void sharedTextIsReadOnceAndAWarmShareOrLinkReachesThePage() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "milk").putExtra(Intent.EXTRA_SUBJECT, "list");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        JSONObject o = new JSONObject(bridge(a).getShared());
        assertEquals("list", o.getString("t"));
        assertEquals("milk", o.getString("x"));
        // A second read gives an empty string, so shared text is handed over only once.
        assertEquals("", bridge(a).getShared());

        // Loads about:blank first, so the wait below sees a fresh load of the start page rather
        // than the one from launch.
        a.web.loadUrl("about:blank");
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/n/1")));
        // A VIEW link arriving while the app runs ends in loading startUrl(1).
        until(() -> MainActivity.startUrl(1).equals(shadowOf(a.web).getLastLoadedUrl()));
        a.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "eggs"));
        // A share arriving while the app runs does not reload the page; it calls __sharedCheck,
        // and the page then reads the new text through getShared.
        until(() -> "window.__sharedCheck&&window.__sharedCheck()".equals(shadowOf(a.web).getLastEvaluatedJavascript()));
        assertEquals("eggs", new JSONObject(bridge(a).getShared()).getString("x"));
    }

    /** The WebView answers the page's __back. */
    static void back(MainActivity a, String pageAnswer) {
        // Back does not finish the activity at once. It evaluates __back in the page, and the test
        // plays the page by feeding the callback an answer.
        a.onBackPressed();
        assertEquals("(window.__back?window.__back():false)", shadowOf(a.web).getLastEvaluatedJavascript());
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        shadowOf(a.getMainLooper()).idle();
    }

    @Test public void backGoesToThePageThenHintsThenExits() {
        MainActivity a = start();
        // true means the page handled back itself, so no toast appears.
        back(a, "true");
        assertNull(ShadowToast.getTextOfLatestToast());
        // The first false shows the press-again hint and keeps the activity.
        back(a, "false");
        assertEquals("دوس رجوع تاني للخروج", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A second false in a row finishes the activity.
        back(a, "false");
        assertTrue(a.isFinishing());
    }

    static List<View> views(View v, List<View> into) {
        into.add(v);
        // Depth-first, adding each parent before its children.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    /**
     * Gives the first TextView in the dialog whose text equals s exactly, or null when there is
     * none.
     */
    static TextView text(Dialog d, String s) {
        for (View v : views(d.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    static class Answer implements JsResult.ResultReceiver {
        Boolean ok;
        /**
         * Records the result the JsResult ends with: true after confirm, false after cancel.
         */
        public void onJsResultComplete(JsResult r) { ok = r.getResult(); }
    }

    @Test public void pageDialogsAreThemedAndAnswered() throws Exception {
        MainActivity a = start();
        WebChromeClient c = shadowOf(a.web).getWebChromeClient();
        Answer alert = new Answer();
        // Returning true tells the WebView that the app shows this dialog itself.
        assertTrue(c.onJsAlert(a.web, "", "saved", new JsResult(alert)));
        Dialog d = ShadowDialog.getLatestDialog();
        // The message uses the regular plexarabic font and the button uses the bold one.
        assertEquals(a.getResources().getFont(R.font.plexarabic), text(d, "saved").getTypeface());
        assertEquals(a.getResources().getFont(R.font.plexarabic_bold), text(d, "تمام").getTypeface());
        // An alert gets no cancel button.
        assertNull(text(d, "إلغاء"));
        // Cancelling an alert still counts as confirming it, so the page's alert() returns
        // normally.
        d.cancel();
        shadowOf(a.getMainLooper()).idle();
        assertTrue(alert.ok);

        JsResult confirm = new JsResult(new Answer());
        c.onJsConfirm(a.web, "", "delete?", confirm);
        // The cancel button of a confirm dialog cancels the JsResult.
        text(ShadowDialog.getLatestDialog(), "إلغاء").performClick();
        assertTrue(shadowOf(confirm).wasCancelled());

        Answer prompt = new Answer();
        JsPromptResult pr = new JsPromptResult(prompt);
        c.onJsPrompt(a.web, "", "name?", "old", pr);
        d = ShadowDialog.getLatestDialog();
        // Types into every EditText in the dialog; the prompt is expected to have exactly one.
        for (View v : views(d.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof EditText) ((EditText) v).setText("new");
        // The OK button sends the edited text back as the prompt's string result.
        text(d, "تمام").performClick();
        assertTrue(prompt.ok);
        assertEquals("new", pr.getStringResult());
    }

    /**
     * The host's part: Robolectric has no WebView provider, so one that reads a chooser's result
     * (the picked Uri on RESULT_OK) is put in its place.
     */
    static void webViewProvider(boolean on) throws Exception {
        // Puts a proxy into WebViewFactory's cached provider field through reflection. Every call
        // on the factory proxy returns the Statics proxy. Each call on that proxy reads args[0] as
        // a result code and args[1] as the intent, and gives the intent's data Uri on RESULT_OK
        // with data, or null otherwise.
        ClassLoader l = WebView.class.getClassLoader();
        Class<?> factory = Class.forName("android.webkit.WebViewFactoryProvider", false, l);
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics", false, l);
        Object parse = Proxy.newProxyInstance(l, new Class<?>[] {statics}, (o, m, args) ->
            (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[] {((Intent) args[1]).getData()} : null);
        Field f = Class.forName("android.webkit.WebViewFactory", false, l).getDeclaredField("sProviderInstance");
        f.setAccessible(true);
        // With false the field is set back to null, so later tests do not get this proxy.
        f.set(null, on ? Proxy.newProxyInstance(l, new Class<?>[] {factory}, (o, m, args) -> parse) : null);
    }

    @Test public void fileInputIsAnsweredThroughItsCallback() throws Exception {
        MainActivity a = start();
        webViewProvider(true);
        // A one-element array lets the lambda store the Uris it is given.
        final Uri[][] got = new Uri[1][];
        final Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        // The client must return true, keeping the callback, and start createIntent's chooser for
        // result.
        assertTrue(shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        }));
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://docs/1");
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));
        // Cleared once the result has been delivered; by then the callback has already run.
        webViewProvider(false);
        assertArrayEquals(new Uri[] {picked}, got[0]);
    }

    @Test public void aDeadRendererRecreatesTheActivity() {
        MainActivity a = start();
        // onRenderProcessGone claims the crash by returning true and destroys the WebView. The old
        // activity is destroyed once the looper runs.
        assertTrue(shadowOf(a.web).getWebViewClient().onRenderProcessGone(a.web, null));
        assertTrue(shadowOf(a.web).wasDestroyCalled());
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.isDestroyed());
    }
}
