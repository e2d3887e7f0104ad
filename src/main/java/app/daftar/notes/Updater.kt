package app.daftar.notes

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * APK update channel. Each app reads its own "apps"."<appId>" object out of
 * one update.json:
 *   {
 *     "apps": {
 *       "notes": { "versionCode": N, "versionName": "x.y", "package": "app.daftar.notes",
 *                  "minSupported": N-5, "size": bytes, "sha256": "hex",
 *                  "url": "https://…/notes-x.y.apk",
 *                  "patches": [{"from":…, "fromSha256":"…", "url":"…", "size":…, "sha256":"…"}],
 *                  "changes": ["…", "…"] }
 *     }
 *   }
 * `patches` is optional; "size" is the size of the full apk at "url".
 * This file handles the manifest fetch, the local APK cache, the download
 * orchestration, and the install handoff.
 */
object Updater {

    data class Release(
        val appId: String,
        val name: String,
        val pkg: String,
        val versionCode: Long,
        val versionName: String,
        val minSupported: Long,
        val size: Long,
        val sha256: String,
        val url: String,
        val changes: List<String>,
        val patches: List<PatchSpec> = emptyList()
    )

    fun currentVersionCode(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    fun currentVersionName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    private val io = Executors.newSingleThreadExecutor()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Fetches update.json off the main thread and reports on the main
     * thread the newer release (or null when up to date or on failure)
     * together with an error code when the check failed.
     */
    fun check(ctx: Context, manifestUrl: String, appId: String, onDone: (Release?, String?) -> Unit) {
        io.execute {
            var result: Release? = null
            var error: String? = null
            try {
                val release = parseRelease(fetch(manifestUrl), appId)
                // Never trust a manifest that offers a different package.
                if (release.pkg.isNotEmpty() && release.pkg != ctx.packageName) {
                    error = "wrong_app"
                } else if (release.url.isEmpty() || !release.url.startsWith("http")) {
                    error = "bad_url"
                } else if (release.versionCode <= currentVersionCode(ctx)) {
                    result = null // up to date
                } else {
                    result = release
                }
            } catch (t: Throwable) {
                error = classify(t)
            }
            main.post { onDone(result, error) }
        }
    }

    /** One flat reason per failed check. */
    private fun classify(t: Throwable): String = when (t) {
        is SocketTimeoutException -> "timeout"
        is UnknownHostException, is ConnectException -> "offline"
        is FileNotFoundException -> "http_404"
        is IOException -> if (t.message?.startsWith("http_") == true) t.message ?: "http_error"
            else if (t.message == "too_large") "bad_manifest" else "offline"
        is JSONException -> "bad_manifest"
        is IllegalArgumentException -> t.message ?: "bad_manifest"
        else -> "offline"
    }

    private fun fetch(url: String, limit: Int = 131072): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.requestMethod = "GET"
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("http_" + code)
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.size > limit) throw IOException("too_large")
            // A body that isn't a JSON object is rejected.
            val text = String(bytes, Charsets.UTF_8)
            if (!text.trimStart().startsWith("{")) {
                throw IllegalArgumentException("bad_manifest")
            }
            return text
        } finally {
            conn.disconnect()
        }
    }

    fun parseRelease(json: String, appId: String): Release {
        val apps = JSONObject(json).optJSONObject("apps") ?: throw IllegalArgumentException("bad_manifest")
        val app = apps.optJSONObject(appId) ?: throw IllegalArgumentException("app_missing")
        val changes = ArrayList<String>()
        app.optJSONArray("changes")?.let { a ->
            for (i in 0 until a.length()) {
                val s = a.optString(i, "").trim()
                if (s.isNotEmpty()) changes.add(s)
            }
        }
        val patches = ArrayList<PatchSpec>()
        app.optJSONArray("patches")?.let { a ->
            for (i in 0 until a.length()) {
                val p = a.optJSONObject(i) ?: continue
                val from = p.optLong("from", 0)
                val fromSha256 = p.optString("fromSha256", "").trim().lowercase(Locale.ROOT)
                val url = p.optString("url", "").trim()
                val size = p.optLong("size", 0)
                val sha256 = p.optString("sha256", "").trim().lowercase(Locale.ROOT)
                // Malformed entries are dropped silently: patches are an
                // optimization, the full-APK path still works without them.
                if (from > 0 && fromSha256.length == 64 &&
                    url.isNotEmpty() && size > 0 &&
                    sha256.length == 64
                ) patches.add(PatchSpec(from, fromSha256, url, size, sha256))
            }
        }
        return Release(
            appId,
            app.optString("name", appId),
            app.optString("package", ""),
            app.optLong("versionCode", 0),
            app.optString("versionName", ""),
            app.optLong("minSupported", 0),
            app.optLong("size", 0),
            app.optString("sha256", "").lowercase(Locale.ROOT),
            app.optString("url", ""),
            changes,
            patches
        )
    }

    // ---- APK cache: a verified APK is kept until a newer version replaces it.

    fun cacheDir(ctx: Context): File = File(ctx.cacheDir, "updates").apply { mkdirs() }
    fun cachedFile(ctx: Context, versionCode: Long) = File(cacheDir(ctx), "app-" + versionCode + ".apk")
    fun partFile(ctx: Context, versionCode: Long) = File(cacheDir(ctx), "app-" + versionCode + ".apk.part")

    /** A cached APK counts only when both its size and hash reproduce exactly. */
    fun matches(file: File, size: Long, sha256: String): Boolean {
        if (!file.isFile) return false
        if (size > 0 && file.length() != size) return false
        if (sha256.isEmpty()) return false
        return try { sha256(file) == sha256.lowercase(Locale.ROOT) } catch (e: IOException) { false }
    }

    /** Verified cached APK for a release, or null. Never downloads. */
    fun readyFile(ctx: Context, release: Release): File? {
        val cached = cachedFile(ctx, release.versionCode)
        if (matches(cached, release.size, release.sha256)) return cached
        if (cached.exists()) cached.delete() // stale or corrupted: discard
        return null
    }

    /** Runs readyFile (which hashes the APK) off the main thread. */
    fun readyFileAsync(ctx: Context, release: Release, onReady: (File?) -> Unit) {
        io.execute {
            val file = readyFile(ctx, release)
            main.post { onReady(file) }
        }
    }

    /** Deletes cached files that aren't for a version newer than the installed one. */
    fun cleanStale(ctx: Context) {
        val installed = currentVersionCode(ctx)
        cacheDir(ctx).listFiles()?.forEach { f ->
            val v = f.name.removePrefix("app-").removeSuffix(".part").removeSuffix(".apk").toLongOrNull()
            if (v == null || v <= installed) f.delete()
        }
    }

    /**
     * Size of the download that download() would do: the chosen patch's size
     * when a patch applies to the installed APK, else release.size.
     */
    fun downloadSizeAsync(ctx: Context, release: Release, onSize: (Long) -> Unit) {
        io.execute {
            val size = try {
                val apk = PatchUpdater.installedApk(ctx)
                val spec = if (apk != null && release.patches.isNotEmpty()) {
                    PatchPlan.choose(currentVersionCode(ctx), PatchPlan.sha256Of(apk), release.patches, release.size)
                } else null
                spec?.size ?: release.size
            } catch (t: Throwable) {
                release.size
            }
            main.post { onSize(size) }
        }
    }

    private const val PREFS = "updater"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val KEY_PATCH_FAILURE = "patch_failure"
    private const val KEY_PATCH_FAILURE_AT = "patch_failure_at_ms"

    /**
     * The patch path failed for a release — remembered so it can be shown
     * later (see patchFailure). The value is "<reason>@<versionCode>".
     */
    private fun rememberPatchFailure(ctx: Context, release: Release, why: String?) {
        try {
            prefs(ctx).edit()
                .putString(KEY_PATCH_FAILURE, "${why ?: "not_tried"}@${release.versionCode}")
                .putLong(KEY_PATCH_FAILURE_AT, System.currentTimeMillis())
                .apply()
        } catch (t: Throwable) {
            // losing the record is fine, losing an update is not
        }
    }

    /** What made patching fail on this phone, or null if it never failed. */
    fun patchFailure(ctx: Context): String? = try {
        prefs(ctx).getString(KEY_PATCH_FAILURE, null)
    } catch (t: Throwable) {
        null
    }

    /**
     * Downloads with Range-resume into a .part file in the cache directory.
     *
     * If a verified APK for this release is already cached, it is returned
     * at once. Otherwise a patch is tried first (PatchUpdater.tryPatch) and
     * the full-APK download only runs when that yields nothing.
     *
     * onPlan(bytes) reports the byte count to be fetched; onProgress(0-100)
     * reports progress. onDone gets the verified APK or an error code.
     */
    fun download(
        ctx: Context,
        release: Release,
        onProgress: (Int) -> Unit,
        onPlan: (Long) -> Unit = {},
        onDone: (File?, String?) -> Unit
    ) {
        io.execute {
            var result: File? = null
            var error: String? = null
            cacheDir(ctx)
            val part = partFile(ctx, release.versionCode)
            val final = cachedFile(ctx, release.versionCode)
            try {
                // A verified cached result always wins.
                result = readyFile(ctx, release)
                if (result != null) main.post { onProgress(100) }

                // Patch path first.
                if (result == null) {
                    val patched = try {
                        PatchUpdater.tryPatch(ctx, release,
                            { pct -> main.post { onProgress(pct) } },
                            { bytes -> main.post { onPlan(bytes) } })
                    } catch (t: Throwable) { null }
                    if (patched != null) {
                        result = patched
                        main.post { onProgress(100) }
                    } else {
                        // Remember why patching failed so it can be shown later.
                        rememberPatchFailure(ctx, release, PatchUpdater.lastFailure)
                    }
                }
                // A full APK is only accepted against the manifest's hash.
                if (result == null && release.sha256.isEmpty()) throw IOException("verify_failed")
                if (result == null) main.post { onPlan(release.size) } // full file from here
                var noProgress = 0
                var badHash = 0
                attempts@ for (attempt in 0 until 40) {
                    if (result != null) break@attempts // the patched path won
                    val carried = if (part.exists()) part.length() else 0L
                    // A .part as large as the manifest size or larger can't be resumed
                    // (nothing is left to ask for): discard it and start over.
                    val start = if (release.size > 0 && carried >= release.size) {
                        part.delete(); 0L
                    } else carried
                    val conn = URL(release.url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 20000
                    conn.instanceFollowRedirects = true
                    if (start > 0) conn.setRequestProperty("Range", "bytes=$start-")
                    try {
                        val code = conn.responseCode
                        if (code !in 200..299) throw IOException("http_" + code)
                        val resumed = start > 0 && code == 206
                        val from = if (start > 0 && !resumed) { part.delete(); 0L } else start
                        // The total comes from the manifest when known, so the
                        // bar fills from the first byte.
                        val total = if (release.size > 0) release.size else from + conn.contentLength
                        var written = from
                        var pct = -1
                        conn.inputStream.use { input ->
                            FileOutputStream(part, resumed).use { out ->
                                val buf = ByteArray(65536)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n <= 0) break
                                    out.write(buf, 0, n)
                                    written += n
                                    if (total > 0) {
                                        val p = (written * 100 / total).toInt().coerceIn(0, 99)
                                        if (p != pct) { pct = p; main.post { onProgress(p) } }
                                    }
                                }
                            }
                        }
                        val got = part.length()
                        // Verify before declaring victory.
                        if (release.size > 0 && got < release.size) {
                            noProgress = if (got > from) 0 else noProgress + 1
                            conn.disconnect()
                            if (noProgress >= 3) { error = "no_progress"; break }
                            continue
                        }
                        if (release.size > 0 && got > release.size) { part.delete(); throw IOException("size_mismatch") }
                        if (release.sha256.isNotEmpty() && sha256(part) != release.sha256) {
                            part.delete(); conn.disconnect()
                            if (++badHash > 2) {
                                error = "verify_failed"
                                break
                            }
                            continue
                        }
                        if (final.exists()) final.delete()
                        if (!part.renameTo(final)) throw IOException("rename_failed")
                        result = final
                        main.post { onProgress(100) }
                        conn.disconnect()
                        break
                    } catch (t: IOException) {
                        conn.disconnect()
                        noProgress++
                        if (noProgress >= 5) { error = t.message ?: "offline"; break }
                    } catch (t: Throwable) {
                        conn.disconnect()
                        throw t
                    }
                }
            } catch (t: Throwable) {
                result = null
                error = (t as? IOException)?.message ?: "offline"
            }
            // Every exit without a result carries a reason.
            if (result == null && error == null) error = "verify_failed"
            main.post { onDone(result, error) }
        }
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    const val ACTION_INSTALL_RESULT = "app.daftar.notes.INSTALL_RESULT"

    /**
     * Hands the APK to the system installer through a PackageInstaller
     * session; the outcome arrives as an ACTION_INSTALL_RESULT broadcast.
     * Returns null on success, an error code otherwise.
     */
    fun install(ctx: Context, apk: File): String? {
        if (!ctx.packageManager.canRequestPackageInstalls()) return "need_permission"
        val installer = ctx.packageManager.packageInstaller
        val sessionId: Int
        val session: PackageInstaller.Session
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(ctx.packageName)
            sessionId = installer.createSession(params)
            session = installer.openSession(sessionId)
        } catch (t: Throwable) {
            return "install_failed"
        }
        try {
            session.openWrite("apk", 0, apk.length()).use { out ->
                apk.inputStream().use { input -> input.copyTo(out) }
                session.fsync(out)
            }
            val intent = Intent(ACTION_INSTALL_RESULT).setPackage(ctx.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pending = PendingIntent.getBroadcast(ctx, sessionId, intent, flags)
            session.commit(pending.intentSender)
        } catch (t: Throwable) {
            try {
                try { session.abandon() } finally { session.close() }
            } catch (e: Throwable) {
                // the session is gone either way
            }
            return "install_failed"
        }
        return try { session.close(); null } catch (t: Throwable) { "install_failed" }
    }

    /** Opens the system screen for "install unknown apps" of this package. */
    fun openInstallSettings(ctx: Context) {
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (t: Throwable) {
            ctx.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
