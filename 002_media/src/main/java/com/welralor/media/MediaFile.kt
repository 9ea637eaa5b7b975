package com.welralor.media

import android.net.Uri

import java.io.File

/**
 * A file on disk together with its `content://` URI, MIME type and dimensions.
 */
data class MediaFile(
    val file: File,
    val uri: Uri,
    val mimeType: String,
    val width: Int,
    val height: Int,
) {
    /** Read from disk on every access. */
    val sizeBytes: Long get() = file.length()
}
