/*
 * Copies a finished file into the shared Pictures collection on the IO dispatcher, picking one of
 * two write paths by Android version. On Q and later, a MediaStore row is inserted first with
 * IS_PENDING set to 1, the bytes are streamed through the resolver, and then the flag is cleared;
 * a failed write deletes the row. On older releases, the file is copied into Pictures/album on
 * external storage, and then a row pointing at its absolute path is inserted. Both paths log
 * failures and return null instead of throwing.
 */
package com.welralor.media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publishes a finished file into the user's Pictures collection so it shows up in the system
 * gallery.
 *
 * Returns the content [Uri] of the new row, or null if the write failed.
 */
suspend fun publishToGallery(
    context: Context,
    source: File,
    mimeType: String,
    album: String,
    displayName: String,
): Uri? = withContext(Dispatchers.IO) {
    val relativeAlbum = safeAlbumName(album, fallback = "Welralor")
    val fileName = safeFileName(displayName, fallback = "image", extension = source.extension)
    // The RELATIVE_PATH and IS_PENDING columns only exist from Q, so older releases take the
    // file-path route.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        publishScoped(context, source, mimeType, relativeAlbum, fileName)
    } else {
        publishLegacy(context, source, mimeType, relativeAlbum, fileName)
    }
}

/**
 * Needed because getExternalStoragePublicDirectory and the DATA column are deprecated APIs.
 */
@Suppress("DEPRECATION")
private fun publishLegacy(
    context: Context,
    source: File,
    mimeType: String,
    album: String,
    displayName: String,
): Uri? {
    val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    val targetDir = File(picturesDir, album)
    // An album folder that already exists skips mkdirs; only a failed creation ends the call.
    if (!targetDir.exists() && !targetDir.mkdirs()) {
        Log.w(TAG, "could not create $targetDir — is WRITE_EXTERNAL_STORAGE granted?")
        return null
    }
    val target = File(targetDir, displayName)

    // With overwrite set, a file of the same name already in the album is replaced, not kept.
    val copied = runCatching { source.copyTo(target, overwrite = true) }
    if (copied.isFailure) {
        Log.w(TAG, "could not copy into $target", copied.exceptionOrNull())
        return null
    }

    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        put(MediaStore.Images.Media.DATA, target.absolutePath)
        // DATE_ADDED is stored in seconds, so milliseconds are divided by 1000: 12_345 ms becomes
        // 12.
        put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
    }
    return runCatching {
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }.getOrNull()
}

private fun publishScoped(
    context: Context,
    source: File,
    mimeType: String,
    album: String,
    displayName: String,
): Uri? {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}${File.separator}$album")
        put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        // A pending row stays hidden from other apps until it is set back to 0 after the copy.
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }

    val target = runCatching {
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }.getOrNull()
    if (target == null) {
        Log.w(TAG, "the gallery refused to create $displayName")
        return null
    }

    val copied = runCatching {
        // openOutputStream can return null, and error turns that into a failure that runCatching
        // catches like an IO exception.
        val out = resolver.openOutputStream(target)
            ?: error("the gallery refused to open $displayName for writing")
        // use closes both streams even when the copy throws partway.
        out.use { FileInputStream(source).use { input -> input.copyTo(it) } }
    }
    if (copied.isFailure) {
        Log.w(TAG, "could not write $displayName into the gallery", copied.exceptionOrNull())
        // Don't leave a half-written row behind.
        runCatching { resolver.delete(target, null, null) }
        return null
    }

    // A failure to clear the pending flag is swallowed, and the Uri is still returned.
    runCatching {
        val publish = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
        resolver.update(target, publish, null, null)
    }
    return target
}
