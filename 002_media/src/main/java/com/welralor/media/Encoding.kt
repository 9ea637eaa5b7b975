package com.welralor.media

import android.graphics.Bitmap

/**
 * How a bitmap is written to disk — the pairing of codec, MIME type, and
 * extension.
 */
data class Encoding(
    val format: Bitmap.CompressFormat,
    val mimeType: String,
    val extension: String,
)
