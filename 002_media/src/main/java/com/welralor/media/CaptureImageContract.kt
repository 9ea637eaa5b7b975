package com.welralor.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import java.io.File

/**
 * Captures a photo straight into the app's cache and hands back a content URI for it.
 *
 * The target path is remembered in preferences and recovered from there instead of being
 * held in memory.
 */
class CaptureImageContract(context: Context) : ActivityResultContract<Unit, Uri?>() {
    // applicationContext, not the Activity, so the contract holds no reference to the screen.
    private val appContext = context.applicationContext
    /**
     * Each launch gets a fresh cache file, so an earlier capture is never overwritten by the
     * camera.
     */
    override fun createIntent(context: Context, input: Unit): Intent {
        val target = Workspace.newCacheFile(context, "capture_", "jpg")
        val uri = Workspace.contentUri(context, target)
        // Recorded before the camera is launched, because parseResult finds the photo only through
        // this stored path.
        rememberPending(context, target)
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The camera app writes the file on our behalf and needs access to a URI it
            // does not own.
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * The returned intent is ignored; the photo's location comes only from the recorded path.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
        // Collect this attempt's file now, because the prefs entry is single-slot and the
        // next launch overwrites it.
        val file = takePending(appContext) ?: return null

        // A cancelled result, or one that did not leave a usable photo, is discarded along
        // with whatever file the camera app left behind.
        if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0L) {
            // A failed delete must not turn a cancelled capture into a crash.
            runCatching { file.delete() }
            return null
        }
        // The URI is derived from the file rather than restored from preferences, so the two
        // can never disagree about where the photo is.
        return Workspace.contentUri(appContext, file)
    }

    private fun rememberPending(context: Context, file: File) {
        prefs(context).edit().putString(KEY_PENDING, file.absolutePath).apply()
    }

    /** Recovers and clears the in-flight capture path, if one is recorded. */
    private fun takePending(context: Context): File? {
        val store = prefs(context)
        val path = store.getString(KEY_PENDING, null) ?: return null
        // Cleared at once, so a repeated result cannot hand out the same file twice.
        store.edit().remove(KEY_PENDING).apply()
        return File(path)
    }

    /**
     * Using the application context keeps one preferences file whatever context is passed in.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "welralor_media"
        const val KEY_PENDING = "pending_capture"
    }
}
