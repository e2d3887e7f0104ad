package app.daftar.notes

import android.content.Context
import io.sigpipe.jbsdiff.Patch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** One bsdiff patch from update.json: turns APK [from] (hash [fromSha256]) into the release. */
data class PatchSpec(
    val from: Long,
    val fromSha256: String,
    val url: String,
    val size: Long,
    val sha256: String
)

/** Which patch, if any, fits the installed APK. */
object PatchPlan {
    /**
     * The smallest patch made from exactly this version code and APK hash, and only when it is
     * smaller than the full APK; else null.
     */
    fun choose(currentVersionCode: Long, installedSha256: String, patches: List<PatchSpec>, fullSize: Long): PatchSpec? =
        patches.filter { it.from == currentVersionCode && it.fromSha256 == installedSha256 && it.size < fullSize }
            .minByOrNull { it.size }

    fun sha256Of(file: File): String = Updater.sha256(file)
}

/**
 * The patch path of Updater.download: fetch the chosen patch, check it, apply it to the
 * installed APK and keep the result only when it is the release's APK to the byte.
 */
object PatchUpdater {
    /** Why the last tryPatch gave nothing; null when no patch was offered. */
    @Volatile var lastFailure: String? = null
        private set

    /** The APK this app runs from, or null when it can't be read. */
    fun installedApk(ctx: Context): File? =
        ctx.applicationInfo.sourceDir?.let { File(it) }?.takeIf { it.isFile }

    fun tryPatch(ctx: Context, release: Updater.Release, onProgress: (Int) -> Unit, onPlan: (Long) -> Unit): File? {
        lastFailure = null
        if (release.patches.isEmpty()) return null
        val apk = installedApk(ctx) ?: return fail("no_apk")
        val spec = PatchPlan.choose(Updater.currentVersionCode(ctx), PatchPlan.sha256Of(apk), release.patches, release.size)
            ?: return fail("no_match")
        onPlan(spec.size)
        val patch = File(Updater.cacheDir(ctx), "app-" + release.versionCode + ".patch")
        try {
            try { fetch(spec, patch, onProgress) } catch (e: IOException) { return fail("download") }
            if (!Updater.matches(patch, spec.size, spec.sha256)) return fail("patch_hash")
            val out = Updater.cachedFile(ctx, release.versionCode)
            try {
                FileOutputStream(out).use { Patch.patch(apk.readBytes(), patch.readBytes(), it) }
            } catch (t: Throwable) {
                out.delete()
                return fail("apply")
            }
            if (!Updater.matches(out, release.size, release.sha256)) {
                out.delete()
                return fail("result_hash")
            }
            return out
        } finally {
            patch.delete()
        }
    }

    private fun fail(why: String): File? {
        lastFailure = why
        return null
    }

    /** Downloads the patch into [to]; stops early once it grows past the size update.json gives. */
    private fun fetch(spec: PatchSpec, to: File, onProgress: (Int) -> Unit) {
        val conn = URL(spec.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 20000
        conn.instanceFollowRedirects = true
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("http_" + code)
            conn.inputStream.use { input ->
                FileOutputStream(to).use { out ->
                    val buf = ByteArray(65536)
                    var written = 0L
                    var pct = -1
                    while (written <= spec.size) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        written += n
                        val p = (written * 100 / spec.size).toInt().coerceIn(0, 99)
                        if (p != pct) { pct = p; onProgress(p) }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }
}
