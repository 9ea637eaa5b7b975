package com.welralor.media.compose

import com.welralor.media.PickKind
import com.welralor.media.PickRequest

/**
 * Launches a pick on demand. Issued by [rememberMediaPicker]; encodes the pick kind so a consumer
 * never constructs a [PickRequest] by hand.
 */
public class MediaPicker(private val launch: (PickRequest) -> Unit) {
    /** Picks up to [max] images. */
    public fun images(max: Int = 1): Unit = launch(PickRequest(PickKind.Images, max))

    /** Picks up to [max] videos. */
    public fun video(max: Int = 1): Unit = launch(PickRequest(PickKind.Video, max))

    /** Picks up to [max] images or videos. */
    public fun any(max: Int = 1): Unit = launch(PickRequest(PickKind.ImagesAndVideo, max))
}
