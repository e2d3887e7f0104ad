/*
 * End-to-end tests of updating against files on the UpdateServer. json builds an update.json with
 * one app entry keyed daftar, release parses it into an Updater.Release, and patch builds one
 * entry of its patches list. The tests cover the launch check, error codes from check, resumed and
 * verified full downloads, bsdiff patches of the running APK, the installer hand-off with its
 * permission step and confirmation broadcast, the settings row after a failed patch, dialogs that
 * outlive their activity, and the changelog fetch. until, dialog and toast wait by idling the
 * looper and sleeping.
 */
package app.daftar.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checking, downloading, patching, installing, and the changelog, against UpdateServer. */
public class UpdatesTest extends AppTest {
    static final Context APP = RuntimeEnvironment.getApplication();

    /**
     * versionName is "1." plus the version code, so code 2 gives 1.2. changes holds one real entry
     * and one whitespace-only entry, and the parsed changes keep only the first.
     */
    static String json(long vc, String pkg, String url, byte[] apk, String patches) throws Exception {
        return "{\"apps\":{\"daftar\":{\"package\":\"" + pkg + "\",\"versionCode\":" + vc + ",\"versionName\":\"1." + vc
            + "\",\"size\":" + apk.length + ",\"sha256\":\"" + sha(apk) + "\",\"url\":\"" + url
            + "\",\"changes\":[\"بحث\",\" \"],\"patches\":[" + patches + "]}}}";
    }

    /**
     * Always version code 2 of this package, one above the build's version code 1.
     */
    static Updater.Release release(String url, byte[] apk, String patches) throws Exception {
        return Updater.INSTANCE.parseRelease(json(2, "app.daftar.notes", url, apk, patches), "daftar");
    }

    /**
     * fromSha256 hashes the old APK the patch starts from; size and sha256 describe the patch
     * bytes themselves.
     */
    static String patch(long from, byte[] old, String url, byte[] patch) throws Exception {
        return "{\"from\":" + from + ",\"fromSha256\":\"" + sha(old) + "\",\"url\":\"" + url
            + "\",\"size\":" + patch.length + ",\"sha256\":\"" + sha(patch) + "\"}";
    }

    /**
     * Seeded with n, so a given length always gives the same bytes.
     */
    static byte[] random(int n) { byte[] b = new byte[n]; new Random(n).nextBytes(b); return b; }

    static AlertDialog dialog(String title) throws Exception {
        // Waits until the latest dialog carries exactly this title, not just until any dialog
        // exists.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String toast() throws Exception {
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void launchCheckOffersANewerReleaseOncePerMinute() throws Exception {
        byte[] apk = random(1000);
        serve("update.json", json(2, "app.daftar.notes", serve("n.apk", apk), apk, "").getBytes());
        start();
        AlertDialog first = dialog("فيه تحديث جديد");
        // The launch check found version 2 and lists its change with a bullet.
        assertTrue(((android.widget.TextView) first.findViewById(android.R.id.message)).getText().toString().contains("• بحث"));
        // A second start right afterwards brings no new dialog: after three seconds of looper time
        // and a real pause, the latest dialog is still the same object.
        start();
        shadowOf(APP.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        shadowOf(APP.getMainLooper()).idle();
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** What Updater.check reports for the update.json on the server. */
    static String checked(String body) throws Exception {
        if (body != null) serve("update.json", body.getBytes());
        final String[] error = {null};
        final boolean[] done = {false};
        // Only the error code passed to the callback is kept.
        Updater.INSTANCE.check(APP, MainActivity.UPDATE_URL, "daftar", (r, e) -> { error[0] = e; done[0] = true; return null; });
        until(() -> done[0]);
        return error[0];
    }

    @Test public void checkByHandAnswersAndClassifiesBadManifests() throws Exception {
        byte[] apk = random(10);
        MainActivity a = start();
        serve("update.json", json(1, "app.daftar.notes", "https://x.example/a.apk", apk, "").getBytes());
        PageTest.bridge(a).checkUpdates();
        // The manifest's versionCode 1 equals the installed one, so a manual check answers with a
        // toast instead of a dialog.
        assertEquals("أنت على أحدث نسخة", toast());

        // Each bad manifest maps to its own code: another package gives wrong_app, an ftp URL
        // gives bad_url, a top-level array gives bad_manifest, no daftar entry gives app_missing,
        // and a deleted file gives the HTTP status as http_404.
        assertEquals("wrong_app", checked(json(2, "other.app", "https://x.example/a.apk", apk, "")));
        assertEquals("bad_url", checked(json(2, "app.daftar.notes", "ftp://x.example/a.apk", apk, "")));
        assertEquals("bad_manifest", checked("[]"));
        assertEquals("app_missing", checked("{\"apps\":{}}"));
        new File(WWW, "update.json").delete();
        assertEquals("http_404", checked(null));

        String good = patch(1, apk, "https://x.example/p", apk);
        // Of three patch entries only the first survives. The second's fromSha256 is "short"
        // rather than a hash, and the third is a bare number.
        Updater.Release r = release("https://x.example/a.apk", apk,
            good + ",{\"from\":1,\"fromSha256\":\"short\",\"url\":\"u\",\"size\":5,\"sha256\":\"" + sha(apk) + "\"},7");
        assertEquals(1, r.getPatches().size());
        assertEquals(List.of("بحث"), r.getChanges());
    }

    static File download(Updater.Release r, List<Long> plans, List<Integer> progress, String[] error) throws Exception {
        final File[] got = {null};
        final boolean[] done = {false};
        // Progress percentages, planned patch sizes, and the final file or error each go into the
        // caller's list or array.
        Updater.INSTANCE.download(APP, r, p -> { progress.add(p); return null; }, b -> { plans.add(b); return null; },
            (f, e) -> { got[0] = f; error[0] = e; done[0] = true; return null; });
        until(() -> done[0]);
        return got[0];
    }

    @Test public void fullDownloadResumesIsVerifiedAndThenCached() throws Exception {
        byte[] apk = random(256 * 1024);
        Updater.Release r = release(serve("full.apk", apk), apk, "");
        // Leaves the first 192 KiB of the 256 KiB APK in the part file, so a resumed download
        // starts at 75%, the least the first progress value may be.
        Files.write(Updater.INSTANCE.partFile(APP, 2).toPath(), java.util.Arrays.copyOf(apk, 192 * 1024));
        List<Integer> progress = new ArrayList<>();
        String[] error = {null};
        File f = download(r, new ArrayList<>(), progress, error);
        assertArrayEquals(apk, Files.readAllBytes(f.toPath()));
        assertTrue("resumed, not restarted: " + progress, progress.get(0) >= 75);

        f.delete();
        // A part file that already holds every byte must still produce the verified APK.
        Files.write(Updater.INSTANCE.partFile(APP, 2).toPath(), apk);
        assertArrayEquals(apk, Files.readAllBytes(download(r, new ArrayList<>(), new ArrayList<>(), error).toPath()));

        new File(WWW, "full.apk").delete();
        // With full.apk gone from the server, download still returns a file at the cached path, so
        // a verified cached APK needs no network.
        assertEquals(f, download(r, new ArrayList<>(), new ArrayList<>(), error));

        // The server now sends zeros of the right length while the release keeps the real hash.
        // Verification fails with verify_failed, and no cached file is left behind.
        Updater.Release wrong = release(serve("full.apk", new byte[apk.length]), apk, "");
        f.delete();
        assertNull(download(wrong, new ArrayList<>(), new ArrayList<>(), error));
        assertEquals("verify_failed", error[0]);
        assertFalse(Updater.INSTANCE.cachedFile(APP, 2).exists());
    }

    @Test public void patchIsAppliedToTheInstalledApkOrFallsBackWithItsReason() throws Exception {
        // Uses the APK Robolectric reports as installed, so PatchUpdater finds it there and its
        // hash matches the patch's fromSha256.
        File installed = new File(APP.getApplicationInfo().sourceDir);
        byte[] old = Files.readAllBytes(installed.toPath()), apk = old.clone();
        // Flips the low bit of every hundredth byte, giving a new APK of the same length for
        // bsdiff to diff against.
        for (int i = 0; i < old.length / 100; i++) apk[i * 100] ^= 1;
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        Diff.diff(old, apk, diff);
        byte[] p = diff.toByteArray();
        String full = serve("full.apk", apk), patchUrl = serve("p.bsdiff", p);

        Updater.Release r = release(full, apk, patch(1, old, patchUrl, p));
        final long[] size = {0};
        // When a patch fits, downloadSizeAsync reports the patch's size rather than the full
        // APK's.
        Updater.INSTANCE.downloadSizeAsync(APP, r, s -> { size[0] = s; return null; });
        until(() -> size[0] != 0);
        assertEquals(p.length, size[0]);
        List<Long> plans = new ArrayList<>();
        String[] error = {null};
        File f = download(r, plans, new ArrayList<>(), error);
        assertArrayEquals(apk, Files.readAllBytes(f.toPath()));
        // onPlan is called exactly once, with the patch size.
        assertEquals(List.of((long) p.length), plans);

        f.delete();
        // Here fromSha256 hashes the new APK, which does not match the installed one, so no patch
        // is chosen. The full APK still arrives, and the reason is stored as no_match@2, with the
        // version code after the @.
        assertArrayEquals(apk, Files.readAllBytes(download(release(full, apk, patch(1, apk, patchUrl, p)),
            new ArrayList<>(), new ArrayList<>(), error).toPath()));
        assertEquals("no_match@2", Updater.INSTANCE.patchFailure(APP));

        // Removes the cached result, so the next download cannot simply reuse it.
        Updater.INSTANCE.cachedFile(APP, 2).delete();
        byte[] corrupt = random(500);
        // Random bytes whose size and hash match the entry pass the patch check but fail to apply.
        // The full download takes over, and the reason becomes apply@2.
        File g = download(release(full, apk, patch(1, old, serve("bad.bsdiff", corrupt), corrupt)),
            new ArrayList<>(), new ArrayList<>(), error);
        assertArrayEquals(apk, Files.readAllBytes(g.toPath()));
        assertEquals("apply@2", Updater.INSTANCE.patchFailure(APP));
    }

    @Test public void installAsksForPermissionThenHandsOverAndConfirms() throws Exception {
        MainActivity a = start();
        byte[] apk = random(1000);
        serve("update.json", json(2, "app.daftar.notes", "https://x.example/a.apk", apk, "").getBytes());
        // Puts a ready APK in the cache, so the check offers installing rather than downloading.
        Files.write(Updater.INSTANCE.cachedFile(a, 2).toPath(), apk);
        MainActivity.Bridge b = PageTest.bridge(a);
        // The bridge returns the row's kind and text joined by |; before any check it shows the
        // hint string.
        assertEquals("hint|" + a.getString(R.string.set_update_hint), b.updateRow());
        b.checkUpdates();
        // Accepting install while the app may not install packages leads to the permission dialog;
        // its positive button opens the unknown-sources settings screen.
        dialog("التحديث جاهز للتثبيت").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> b.updateRow().equals("ready|" + a.getString(R.string.set_update_ready)));
        dialog("محتاج إذن منك").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());

        // Granting the permission and calling resume, as when the user comes back, offers install
        // again, and this time one installer session is opened.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        UpdateUi.INSTANCE.resume(a, MainActivity.UPDATE_URL, MainActivity.APP_ID);
        dialog("التحديث جاهز للتثبيت").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());

        // Sends the system's confirmation request as a broadcast; InstallResultReceiver must start
        // the intent it carries, which shows up on the application.
        Intent confirm = new Intent("confirm.install");
        a.sendBroadcast(new Intent(Updater.ACTION_INSTALL_RESULT).setPackage(a.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(a.getMainLooper()).idle();
        assertEquals("confirm.install", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test public void failedFastUpdateShowsInTheRowAndATapOffersTheReadyFile() throws Exception {
        MainActivity a = start();
        byte[] apk = random(1000);
        serve("update.json", json(2, "app.daftar.notes", "https://x.example/a.apk", apk, "").getBytes());
        MainActivity.Bridge b = PageTest.bridge(a);
        b.checkUpdates();
        dialog("فيه تحديث جديد").dismiss();
        // Stores the failure the patch path would record; the row then shows the fallback message
        // with the reason in parentheses.
        a.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putString("patch_failure", "apply@2").apply();
        until(() -> b.updateRow().equals("hint|نزلت النسخة كاملة — التحديث السريع فشل (apply)"));

        Files.write(Updater.INSTANCE.cachedFile(a, 2).toPath(), apk);
        // Even with update.json gone, a second check offers the cached file as ready to install.
        new File(WWW, "update.json").delete();
        b.checkUpdates();
        dialog("التحديث جاهز للتثبيت").dismiss();
        shadowOf(a.getMainLooper()).idle();
    }

    static boolean downloading() {
        // Matched by prefix, because the downloading title carries more text after this.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("بنزّل التحديث…");
    }

    @Test public void rotationLosesNeitherTheDownloadNorTheReadyDialog() throws Exception {
        byte[] apk = random(1000);
        // A bare ServerSocket that answers only after the activity is destroyed keeps the download
        // in flight through the rotation.
        try (ServerSocket slow = new ServerSocket(0)) {
            serve("update.json", json(2, "app.daftar.notes", "http://localhost:" + slow.getLocalPort() + "/a.apk", apk, "").getBytes());
            ActivityController<MainActivity> rotated = started();
            PageTest.bridge(rotated.get()).checkUpdates();
            dialog("فيه تحديث جديد").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(() -> downloading());
            // Destroys the activity mid-download, as a rotation does.
            rotated.pause().stop().destroy();
            try (Socket s = slow.accept()) {
                // Only now does the socket answer, with a 1000-byte body, and then it closes the
                // connection.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\nConnection: close\r\n\r\n").getBytes());
                s.getOutputStream().write(apk);
            }
        }
        until(() -> Updater.INSTANCE.cachedFile(APP, 2).exists());
        Thread.sleep(300);
        shadowOf(APP.getMainLooper()).idle();
        // The downloading dialog is still the latest one after the file is cached, since no
        // activity is left to show another.
        assertTrue("no dialog after the activity is gone", downloading());

        ActivityController<MainActivity> again = started();
        PageTest.bridge(again.get()).checkUpdates();
        AlertDialog ready = dialog("التحديث جاهز للتثبيت");
        // Destroys the activity behind the ready dialog; the next check on a new activity must
        // show a new ready dialog rather than leave the old one as the latest.
        again.pause().stop().destroy();
        PageTest.bridge(start()).checkUpdates();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != ready);
        dialog("التحديث جاهز للتثبيت").dismiss();
        shadowOf(APP.getMainLooper()).idle();
    }

    @Test public void changelogIsFetchedAndKept() throws Exception {
        String feed = "{\"versions\":[{\"v\":\"1.0\",\"changes\":[\"أول نسخة\"]}]}";
        serve("changelog.json", feed.getBytes());
        MainActivity a = start();
        // changelogJson returns the feed from the server unchanged once the fetch after start has
        // finished.
        until(() -> feed.equals(PageTest.bridge(a).changelogJson()));
    }
}
