package com.welralor.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Everything media: pick or capture, probe, decode at a sane size, thumbnail,
 * crop, compress to a byte target, and land on the gallery under an album.
 */
class MediaKit(context: Context) {

    /**
     * Holds the application context so a kit kept past a screen's lifetime does not keep that
     * Activity alive.
     */
    private val app = context.applicationContext

    /** Returns a contract to launch the picker from a screen you already own. */
    fun pickContract(): ActivityResultContract<PickRequest, List<Uri>> = PickMediaContract()

    /** Returns a contract that captures a photo; see [CaptureImageContract]. */
    fun captureContract(): ActivityResultContract<Unit, Uri?> = CaptureImageContract(app)

    suspend fun probe(uri: Uri): MediaItem? = probeUri(app, uri)

    /** Full image decoded to fit [longEdge]. */
    suspend fun load(uri: Uri, longEdge: Int = DEFAULT_LONG_EDGE): Bitmap? =
        decodeBounded(app, uri, longEdge)

    /** A small thumbnail for grids. */
    suspend fun thumbnail(uri: Uri, longEdge: Int = THUMBNAIL_LONG_EDGE): Bitmap? =
        decodeThumbnail(app, uri, longEdge)

    /** Crops to [rect] and writes the result to a file. */
    suspend fun crop(uri: Uri, rect: CropRect, longEdge: Int = 0): MediaFile? =
        cropToFile(app, uri, rect, longEdge)

    /** Encodes [uri] to a file that fits [budget]. */
    suspend fun compress(uri: Uri, budget: SizeBudget): MediaFile? =
        compressToFile(app, uri, budget)

    /**
     * Copies the exact granted bytes into the workspace, untouched; null when
     * the source cannot be probed or copied.
     */
    suspend fun keep(uri: Uri): MediaFile? = withContext(Dispatchers.IO) {
        // Probing first supplies name, type and size; an unreadable source returns before any
        // workspace file exists.
        val item = probe(uri) ?: return@withContext null
        // The nanoTime prefix separates copies of items that share a display name.
        val name = safeFileName(
            raw = "${System.nanoTime()}_${item.displayName}",
            fallback = "kept",
            extension = extensionFor(item.mimeType),
        )
        val target = Workspace.newKeptFile(app, name)
        // A missing stream is raised as an error, so it takes the same cleanup path as a failed
        // copy.
        val copied = runCatching {
            app.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { out -> input.copyTo(out) }
            } ?: error("no stream for $uri")
        }
        // Drops the partly written target so a failed keep leaves no stray file behind.
        if (copied.isFailure) {
            runCatching { target.delete() }
            return@withContext null
        }
        // Dimensions come from the probe; the bytes are copied unchanged, so they still match.
        MediaFile(
            file = target,
            uri = Workspace.contentUri(app, target),
            mimeType = item.mimeType,
            width = item.width,
            height = item.height,
        )
    }

    /** Publishes [file] to the device gallery under [album]. */
    suspend fun saveToGallery(
        file: MediaFile,
        album: String,
        displayName: String = defaultGalleryName(album),
    ): Uri? = publishToGallery(app, file.file, file.mimeType, album, displayName)

    /**
     * True below API 29, where writes to shared storage need the legacy
     * `WRITE_EXTERNAL_STORAGE` permission.
     */
    fun needsLegacyStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** Clears the workspace cache. */
    suspend fun clearWorkspace(): Unit = withContext(Dispatchers.IO) { Workspace.clearCache(app) }

    /**
     * LEGACY_STORAGE_PERMISSION is the permission to request when needsLegacyStoragePermission()
     * returns true.
     */
    companion object {
        const val THUMBNAIL_LONG_EDGE = 512
        const val LEGACY_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE"
    }
}

internal fun defaultGalleryName(album: String): String {
    // Locale.US keeps ASCII digits on any device locale; two saves in the same second get the same
    // name.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    return "${safeAlbumName(album, "Welralor")} $stamp"
}

/**
 * Unlisted types fall back by kind: video to mp4, everything else to jpg.
 */
internal fun extensionFor(mimeType: String): String = when (mimeType.lowercase()) {
    "image/png" -> "png"
    "image/webp" -> "webp"
    "image/heic", "image/heif" -> "heic"
    "image/gif" -> "gif"
    "video/mp4" -> "mp4"
    "video/webm" -> "webm"
    "video/3gpp" -> "3gp"
    else -> if (kindOf(mimeType) == MediaKind.Video) "mp4" else "jpg"
}
