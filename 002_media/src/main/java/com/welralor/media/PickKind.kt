package com.welralor.media

/** What the picker admits; see [MediaKit.pickContract]. */
enum class PickKind {
    /** Photos only. */
    Images,

    /** Video only. */
    Video,

    /** Photos and video through one door. */
    ImagesAndVideo,
}
