/*
 * Turns a PickRequest into a Photo Picker intent and the picker's reply into a list of URIs.
 * createIntent maps the kind to a visual media type and chooses the single or multiple picker by
 * maxItems; parseResult reads clip data first, then the single data URI.
 */
package com.welralor.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Launches the Android Photo Picker, for one item or for several depending on
 * [PickRequest.maxItems].
 */
class PickMediaContract : ActivityResultContract<PickRequest, List<Uri>>() {

    override fun createIntent(context: Context, input: PickRequest): Intent {
        val type = when (input.kind) {
            PickKind.Images -> ActivityResultContracts.PickVisualMedia.ImageOnly
            PickKind.Video -> ActivityResultContracts.PickVisualMedia.VideoOnly
            PickKind.ImagesAndVideo -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
        }
        val request = PickVisualMediaRequest.Builder().setMediaType(type).build()
        // A maxItems of zero or below also takes the single-item path, so PickMultipleVisualMedia
        // only ever receives 2 or more.
        return if (input.maxItems <= 1) {
            ActivityResultContracts.PickVisualMedia().createIntent(context, request)
        } else {
            ActivityResultContracts.PickMultipleVisualMedia(input.maxItems)
                .createIntent(context, request)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
        if (intent == null || resultCode != Activity.RESULT_OK) {
            // A cancel or missing intent yields an empty list rather than null.
            emptyList()
        } else {
            val clip = intent.clipData
            // Multi-select replies carry their URIs in clip data; entries without a URI are
            // dropped.
            if (clip != null) {
                (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
            } else {
                listOfNotNull(intent.data)
            }
        }

    /**
     * Returning null means every request goes through the picker.
     */
    override fun getSynchronousResult(
        context: Context,
        input: PickRequest,
    ): SynchronousResult<List<Uri>>? = null
}
