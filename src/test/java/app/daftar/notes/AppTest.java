/*
 * Shared base for the Robolectric tests. A static block starts an UpdateServer on a temporary
 * directory and publishes that directory and the server's URL through system properties. Each test
 * then begins with the directory emptied. Subclasses put files on the server with serve, start
 * MainActivity with started or start, and wait on the main looper with until. sha gives the
 * lowercase hex SHA-256 that the test manifests carry.
 */
package app.daftar.notes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

/** Starts the replacement update server on a free port and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final File WWW;
    static {
        try {
            // Because of the property guard, only the first AppTest initialisation in this JVM
            // creates a server; later ones reuse its directory and URL instead of starting
            // another.
            if (System.getProperty("daftar.test.www") == null) {
                File dir = Files.createTempDirectory("www").toFile();
                // Port 0 lets the server take any free port; port() then gives the one it got, and
                // that port goes into daftar.updates.
                UpdateServer server = new UpdateServer(dir, 0);
                System.setProperty("daftar.test.www", dir.getPath());
                System.setProperty("daftar.updates", "http://localhost:" + server.port() + "/");
            }
            // Read back from the property, so first and later initialisations all point at the
            // same directory.
            WWW = new File(System.getProperty("daftar.test.www"));
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    /**
     * Deletes the directory's top-level files, so no update.json, APK or patch from an earlier
     * test is still served.
     */
    @Before public void emptyServer() { for (File f : WWW.listFiles()) f.delete(); }

    /**
     * Returns the controller rather than the activity, so callers can later pause, stop and
     * destroy it.
     */
    static ActivityController<MainActivity> started() {
        return Robolectric.buildActivity(MainActivity.class)
            .create().start().resume().visible().windowFocusChanged(true);
    }

    static MainActivity start() { return started().get(); }

    /** Runs the main looper until c holds. */
    static void until(BooleanSupplier c) throws InterruptedException {
        // Up to 400 rounds of 25 ms of looper time plus 25 ms of real sleep, about ten seconds of
        // wall time. The sleep lets background threads move on between idles.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (c.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Puts a file on the server and gives its URL. */
    static String serve(String name, byte[] data) throws Exception {
        Files.write(new File(WWW, name).toPath(), data);
        // Served files sit beside the manifest: update.json in UPDATE_URL is replaced by the name,
        // so n.apk gets the same base URL.
        return MainActivity.UPDATE_URL.replace("update.json", name);
    }

    static String sha(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", b));
        return s.toString();
    }
}
