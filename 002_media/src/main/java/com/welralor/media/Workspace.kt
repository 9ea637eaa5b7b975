package com.welralor.media

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * App-local workspace for media files.
 *
 * * Temporary outputs live in the **cache dir** and are shared through
 *   `content://` URIs minted by [FileProvider].
 * * Files meant to be kept live in app `filesDir` instead.
 */
object Workspace {

    /**
     * The same name is used under both the cache and files roots, keeping temporary and kept files
     * in separate trees.
     */
    private const val DIR = "welralor-media"

    /** Cache subdirectory for temporary outputs. */
    fun cacheDir(context: Context): File = File(context.cacheDir, DIR).apply { mkdirs() }

    /** Files-dir subdirectory for kept copies. */
    fun keptDir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    /** Authority behind every `content://` URI the workspace exposes. */
    fun authority(context: Context): String = "${context.packageName}.welralor.media.files"

    /** `content://` URI for a workspace [file]. */
    fun contentUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, authority(context), file)

    /** A fresh, nanotime-unique cache file; a leading dot on [extension] is dropped. */
    fun newCacheFile(context: Context, prefix: String, extension: String): File =
        File(cacheDir(context), "$prefix${System.nanoTime()}.${extension.removePrefix(".")}")

    /** A named file in [keptDir]. */
    fun newKeptFile(context: Context, name: String): File =
        File(keptDir(context), name)

    /** Drops every cache file. */
    fun clearCache(context: Context) {
        // Only direct children are deleted. A non-empty subdirectory fails silently and stays, and
        // the kept directory is never touched.
        cacheDir(context).listFiles()?.forEach { runCatching { it.delete() } }
    }
}
