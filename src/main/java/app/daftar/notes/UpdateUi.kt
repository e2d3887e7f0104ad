/*
 * Drives the updater's dialogs, toasts and Settings row text on top of Updater, which checks,
 * downloads, verifies and installs. A check that finds a release saves it as pending, then offers
 * to install it when a ready file exists or to download it otherwise. A check that finds nothing,
 * or fails, only shows a toast when the user asked for it. Shared state lives in one private
 * preferences file: the last automatic check time, the pending release as JSON, and an install
 * handoff state with its timestamp. resume reads these to clean up after a finished install, or to
 * offer the file again after a permission detour.
 */
package app.daftar.notes

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Arabic UI for the updater — the three moments a person actually meets it:
 *
 *   1. [checkOnLaunch] — quiet, throttled, after the app is up. "فيه تحديث"
 *   2. [checkNow]      — same dialog, triggered by hand.
 *   3. [resume]        — when they come back from Android's install screen.
 *
 * Everything here asks, speaks Arabic, and waits.
 */
object UpdateUi {

    /**
     * Every method here reaches these keys through prefs(), so they all share one preferences
     * file.
     */
    private const val PREFS = "updater"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_PENDING = "pending_release"
    private const val KEY_INSTALL_STATE = "install_state"
    /**
     * Written together with each install-state change in markInstallState, clears included.
     */
    private const val KEY_INSTALL_AT = "install_launched_at_ms"

    /** Installer handoff markers: where the user was when the install was handed to the system. */
    private const val STATE_NONE = 0
    /**
     * While this is set, runCheck skips automatic checks. A manual check resets the state to NONE.
     */
    private const val STATE_LAUNCHED = 1
    /**
     * This is the only state for which resume offers the ready file again.
     */
    private const val STATE_NEED_PERMISSION = 2
    /** At most one automatic check per minute, however often the app is opened. */
    private const val AUTO_INTERVAL_MS = 60_000L
    /**
     * Kept only in memory on the object, so it resets with the process. showReady sets it to the
     * activity that shows the dialog and its dismiss listener clears it, which keeps ready dialogs
     * from stacking. A destroyed activity (rotated, say) never dismisses, so it no longer counts.
     */
    private var readyShowing = WeakReference<Activity>(null)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Throttled automatic check. Silent when there is nothing. */
    fun checkOnLaunch(activity: Activity, manifestUrl: String, appId: String) {
        // A missing key defaults to 0, so the first launch passes the throttle.
        val last = prefs(activity).getLong(KEY_LAST_CHECK, 0)
        // Example: a last check at 10,000 ms and now at 50,000 ms gives 40,000 < 60,000, so it
        // returns. A clock moved backward gives a negative difference and also returns.
        if (System.currentTimeMillis() - last < AUTO_INTERVAL_MS) return

        // The time is stored before the delayed check runs, so a failed or dropped check still
        // counts against the minute.
        prefs(activity).edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        // Short delay before the check starts.
        activity.window.decorView.postDelayed({
            // With fromUser false, the outcome stays silent unless a release is found.
            runCheck(activity, manifestUrl, appId, fromUser = false)
        }, 1_500)
    }

    /** Manual check. Always answers, even when up to date. */
    fun checkNow(activity: Activity, manifestUrl: String, appId: String) {
        runCheck(activity, manifestUrl, appId, fromUser = true)
    }

    /**
     * Settings update row tapped: a pending release that is still newer goes to
     * its ready file if there is one; otherwise a fresh check runs.
     */
    fun rowTapped(activity: Activity, manifestUrl: String, appId: String) {
        val pending = readPending(activity)
        // Only a pending release strictly newer than the installed version is used. An equal or
        // older one falls through to a fresh check and is not cleared here.
        if (pending != null && Updater.currentVersionCode(activity) < pending.versionCode) {
            Updater.readyFileAsync(activity, pending) { ready ->
                if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
                if (ready != null) {
                    // Resets the handoff state before the file is offered again.
                    clearInstallState(activity)
                    showReady(activity, ready, pending)
                } else {
                    // A pending release with no usable ready file is forgotten, so the new check
                    // can save its own.
                    clearPending(activity)
                    checkNow(activity, manifestUrl, appId)
                }
            }
            return
        }
        checkNow(activity, manifestUrl, appId)
    }

    /**
     * Call from onResume. Drops a pending release once it is installed; when the
     * user was sent to grant the install permission, offers the ready file again.
     */
    fun resume(activity: Activity, manifestUrl: String, appId: String) {
        // Runs before the pending release is read.
        Updater.cleanStale(activity)
        val release = readPending(activity)
        if (release == null) {
            clearInstallState(activity)
            return
        }
        // The installed version has caught up (for example installed 42, pending 42). The cached
        // file is deleted, and both the pending release and the install state are cleared.
        if (Updater.currentVersionCode(activity) >= release.versionCode) {
            Updater.cachedFile(activity, release.versionCode).delete()
            clearPending(activity)
            clearInstallState(activity)
            return
        }
        // Any other state, LAUNCHED included, stops here, so a plain return from the installer
        // shows nothing.
        if (installState(activity) != STATE_NEED_PERMISSION) return

        Updater.readyFileAsync(activity, release) { file ->
            if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
            // A missing ready file drops the pending release but leaves the install state as it
            // is.
            if (file != null) showReady(activity, file, release)
            else clearPending(activity)
        }
    }

    /**
     * Drives the Settings update row: ready, failed fast update for the pending
     * version, or the plain hint.
     */
    fun refreshSettingsRow(activity: Activity, value: TextView) {
        val pending = readPending(activity)
        if (pending != null && Updater.currentVersionCode(activity) < pending.versionCode) {
            Updater.readyFileAsync(activity, pending) { ready ->
                if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
                // The failure is read as "reason@versionCode" and counts only when the part after
                // '@' parses to the pending version code. For example, "hash@42" with pending 42
                // shows "hash". "hash@41", or a string with no '@' (which gives ""), is ignored.
                val failure = Updater.patchFailure(activity)
                    ?.takeIf { it.substringAfter('@', "").toLongOrNull() == pending.versionCode }
                // A ready file wins over a recorded failure, and either one beats the plain hint.
                value.text = when {
                    ready != null -> activity.getString(R.string.set_update_ready)
                    failure != null -> "نزلت النسخة كاملة — التحديث السريع فشل (${failure.substringBefore('@')})"
                    else -> activity.getString(R.string.set_update_hint)
                }
            }
            return
        }
        value.setText(R.string.set_update_hint)
    }

    // ---- internals -------------------------------------------------------

    private fun runCheck(activity: Activity, manifestUrl: String, appId: String, fromUser: Boolean) {
        // Automatic checks stay quiet while an install handoff is marked launched.
        if (!fromUser && installState(activity) == STATE_LAUNCHED) return
        // A manual check resets the handoff, so later automatic checks are no longer blocked by
        // it.
        if (fromUser) clearInstallState(activity)
        Updater.check(activity, manifestUrl, appId) { release, error ->
            // Drop the result if the host went away while the check was in flight.
            if (activity.isFinishing || activity.isDestroyed) return@check
            // A release takes priority. A null release with a null error means up to date, and
            // anything else is an error code.
            when {
                release != null ->
                    Updater.readyFileAsync(activity, release) { ready ->
                        if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
                        if (ready != null) {
                            // The release is saved as pending in both branches, so resume and the
                            // Settings row can find it.
                            savePending(activity, release)
                            showReady(activity, ready, release)
                        } else {
                            savePending(activity, release)
                            show(activity, release)
                        }
                    }
                error == null ->
                    if (fromUser) toast(activity, "أنت على أحدث نسخة")
                else ->
                    if (fromUser) toast(activity, explain(error))
            }
        }
    }

    /**
     * Requiring window focus keeps dialogs from opening while the activity is not in focus.
     */
    private fun isForeground(activity: Activity) =
        !activity.isFinishing && !activity.isDestroyed && activity.hasWindowFocus()

    /** Turns an updater error code into a message for the user. */
    internal fun explain(error: String): String = when (error) {
        "offline", "timeout" -> "مفيش نت دلوقتي. جرّب تاني."
        "bad_manifest", "wrong_app", "bad_url", "app_missing" -> "ملف التحديثات مش مظبوط. قوللي وأنا أصلحه."
        else -> "مش قادر أشوف التحديث دلوقتي. جرّب تاني."
    }

    internal fun show(activity: Activity, r: Updater.Release) {
        if (!isForeground(activity)) return
        // Forced when minSupported is set and the installed version is below it. For example,
        // minSupported 30 with installed 28 gives no "later" button and a dialog that can't be
        // cancelled. minSupported 0 never forces.
        val forced = r.minSupported > 0 && Updater.currentVersionCode(activity) < r.minSupported
        val dialog = AlertDialog.Builder(activity)
            .setTitle("فيه تحديث جديد")
            .setMessage(changesText(activity, r))
            .setPositiveButton("تحديث دلوقتي") { _, _ -> startDownload(activity, r) }
            .apply { if (!forced) setNegativeButton("بعدين", null) }
            .setCancelable(!forced)
            .show()
        // The dialog first shows the full size. Once the download size arrives, the message is
        // rewritten in place, but only if the dialog's message view is still found.
        Updater.downloadSizeAsync(activity, r) { bytes ->
            if (activity.isFinishing || activity.isDestroyed) return@downloadSizeAsync
            val message = dialog.findViewById<TextView>(android.R.id.message) ?: return@downloadSizeAsync
            message.text = changesText(activity, r, downloadBytes = bytes)
        }
    }

    /** Offers to install a verified file; only one such dialog is shown at a time. */
    internal fun showReady(activity: Activity, file: File, r: Updater.Release) {
        // The request is dropped when the activity is not in the foreground or a ready dialog is
        // already up on a live activity.
        if (!isForeground(activity) || readyShowing.get()?.isDestroyed == false) return
        readyShowing = WeakReference(activity)
        val message = buildString {
            append("نسخة ${r.versionName} اتنزلت واتأكدنا منها.\n\n")
            append("التحديث جاهز للتثبيت، ومش هينزل تاني.\n\n")
            // With the heading, changesText gives only the change list and size line, so the
            // version line comes from the two appends above. The final trim removes the trailing
            // newlines when there is neither.
            append(changesText(activity, r, withHeading = true))
        }.trim()
        AlertDialog.Builder(activity)
            .setTitle("التحديث جاهز للتثبيت")
            .setMessage(message)
            .setPositiveButton("ثبّت دلوقتي") { _, _ -> installNow(activity, file) }
            .setNegativeButton("بعدين", null)
            .setOnDismissListener { readyShowing = WeakReference(null) }
            .show()
    }

    /**
     * Plain mode opens with its own version line, while heading mode leaves that to the caller. A
     * size line is added after the changes in both modes.
     */
    private fun changesText(
        activity: Activity,
        r: Updater.Release,
        withHeading: Boolean = false,
        downloadBytes: Long = -1,
    ) = buildString {
        if (withHeading) {
            if (r.changes.isNotEmpty()) {
                append("\n\nالجديد فيها:\n")
                r.changes.forEach { append("• ").append(it).append("\n") }
            }
        } else {
            append("نسخة ").append(r.versionName).append(" نزلت.")
            if (r.changes.isNotEmpty()) {
                append("\n\nالجديد فيها:\n")
                r.changes.forEach { append("• ").append(it).append("\n") }
            }
        }
        when {
            // For example, a download of 3,145,728 bytes with a size of 20,971,520 gives 3.0 MB
            // instead of 20.0 MB. An unknown download size (the -1 default, or 0) falls back to
            // the full size when that is positive; otherwise no size line is added.
            downloadBytes > 0 -> {
                append("\n\nالحجم اللي هينزل: ").append(megabytes(downloadBytes)).append(" ميجا")
                if (r.size > downloadBytes)
                    append(" بدل ").append(megabytes(r.size)).append(" ميجا")
            }
            r.size > 0 -> append("\n\nالحجم الكامل: ").append(megabytes(r.size)).append(" ميجا")
        }
    }.trim()

    /** Installs an already downloaded file when there is one; otherwise downloads. */
    private fun startDownload(activity: Activity, r: Updater.Release) {
        // The ready file is looked up again when the button is tapped, so a file verified in the
        // meantime is installed instead of downloaded.
        Updater.readyFileAsync(activity, r) { ready ->
            if (activity.isFinishing || activity.isDestroyed) return@readyFileAsync
            if (ready != null) {
                savePending(activity, r)
                installNow(activity, ready)
            } else downloadNow(activity, r)
        }
    }

    internal fun downloadNow(activity: Activity, r: Updater.Release) {
        // A determinate bar from 0 to 100, fed by the percent callback below.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; setPadding(48, 32, 48, 32)
        }
        val dlg = AlertDialog.Builder(activity)
            .setTitle("بنزّل التحديث…")
            .setView(bar)
            .setCancelable(false)
            .create()
        dlg.show()

        // Three callbacks: percent progress, a byte count shown in the title, and completion with
        // the file or null.
        Updater.download(
            activity, r,
            { p -> bar.progress = p },
            { bytes ->
                if (!activity.isFinishing)
                    dlg.setTitle("بنزّل التحديث… ${megabytes(bytes)} ميجا")
            },
        ) { file, _ ->
            // A destroyed activity (rotated, say) can't show the outcome. The release stays pending
            // and its verified file is offered again by the next check or tap on the Settings row.
            if (activity.isDestroyed) return@download
            if (!activity.isFinishing) dlg.dismiss()
            // A null file means the download failed. Only a toast is shown, and the pending
            // release is left untouched.
            if (file == null) toast(activity, "معرفناش ننزّل التحديث. جرّب تاني بعدين.")
            else {
                // Saved before installing, so resume can compare it with the installed version
                // afterwards.
                savePending(activity, r)
                installNow(activity, file)
            }
        }
    }

    internal fun installNow(activity: Activity, file: File) {
        // Record the handoff so resume() can tell where the user left off.
        markInstallLaunched(activity)
        // A null result leaves the state at LAUNCHED. "need_permission" switches it to
        // NEED_PERMISSION, so resume offers the file again. Any other value resets it to NONE and
        // shows a toast.
        when (Updater.install(activity, file)) {
            null -> Unit
            "need_permission" -> {
                markInstallState(activity, STATE_NEED_PERMISSION)
                askPermission(activity)
            }
            else -> {
                clearInstallState(activity)
                toast(activity, "التثبيت مش ماشي. جرّب تاني.")
            }
        }
    }

    /**
     * Only opens the settings screen on tap. The return trip is handled by resume through the
     * NEED_PERMISSION state.
     */
    private fun askPermission(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("محتاج إذن منك")
            .setMessage(
                "علشان التطبيق يثبّت التحديث، لازم تسمح له بالتثبيت من الإعدادات. " +
                "هفتحلك الإعدادات دلوقتي، فعّل الخيار وارجع — هتلاقي التحديث جاهز على طول، مش هينزل تاني."
            )
            .setPositiveButton("افتح الإعدادات") { _, _ ->
                Updater.openInstallSettings(activity)
            }
            .setNegativeButton("بعدين", null)
            .show()
    }

    private fun installState(ctx: Context): Int =
        prefs(ctx).getInt(KEY_INSTALL_STATE, STATE_NONE)

    /**
     * Every write also stamps KEY_INSTALL_AT with the current time.
     */
    private fun markInstallState(ctx: Context, state: Int) {
        prefs(ctx).edit()
            .putInt(KEY_INSTALL_STATE, state)
            .putLong(KEY_INSTALL_AT, System.currentTimeMillis())
            .apply()
    }

    private fun markInstallLaunched(ctx: Context) {
        markInstallState(ctx, STATE_LAUNCHED)
    }

    internal fun clearInstallState(ctx: Context) {
        markInstallState(ctx, STATE_NONE)
    }

    /**
     * Writes every Release field under KEY_PENDING, replacing any earlier pending release.
     * readPending reads it back.
     */
    internal fun savePending(ctx: Context, r: Updater.Release) {
        val json = JSONObject()
            .put("appId", r.appId)
            .put("name", r.name)
            .put("pkg", r.pkg)
            .put("versionCode", r.versionCode)
            .put("versionName", r.versionName)
            .put("minSupported", r.minSupported)
            .put("size", r.size)
            .put("sha256", r.sha256)
            .put("url", r.url)
            .put("changes", JSONArray().also { arr -> r.changes.forEach { arr.put(it) } })
        prefs(ctx).edit().putString(KEY_PENDING, json.toString()).apply()
    }

    private fun readPending(ctx: Context): Updater.Release? {
        // Nothing stored yields null.
        val raw = prefs(ctx).getString(KEY_PENDING, null) ?: return null
        return try {
            val j = JSONObject(raw)
            val changes = mutableListOf<String>()
            j.optJSONArray("changes")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries are trimmed, and blank ones are dropped.
                    val change = arr.optString(i, "").trim()
                    if (change.isNotEmpty()) changes += change
                }
            }
            // Missing fields get defaults. A record with versionCode 0 or an empty sha256 counts
            // as absent, as does any parse error.
            Updater.Release(
                appId = j.optString("appId", ""),
                name = j.optString("name", ""),
                pkg = j.optString("pkg", ""),
                versionCode = j.optLong("versionCode", 0),
                versionName = j.optString("versionName", ""),
                minSupported = j.optLong("minSupported", 0),
                size = j.optLong("size", 0),
                sha256 = j.optString("sha256", "").lowercase(),
                url = j.optString("url", ""),
                changes = changes,
            ).takeIf { it.versionCode > 0 && it.sha256.isNotEmpty() }
        } catch (_: Throwable) { null }
    }

    internal fun clearPending(ctx: Context) {
        prefs(ctx).edit().remove(KEY_PENDING).apply()
    }

    internal fun toast(a: Activity, msg: String) =
        Toast.makeText(a, msg, Toast.LENGTH_LONG).show()

    /** Formats a byte count as megabytes (1 MiB = 1,048,576 bytes); "?" when unknown. */
    internal fun megabytes(bytes: Long): String =
        if (bytes <= 0) "?" else String.format("%.1f", bytes / (1024.0 * 1024.0))
}
