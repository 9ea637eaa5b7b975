package com.welralor.media.compose

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welralor.media.MediaKit

/**
 * Remembers a [MediaPicker] bound to [mediaKit], delivering picked URIs to [onPicked]. Wires the
 * kit's contract to an [rememberLauncherForActivityResult].
 */
@Composable
public fun rememberMediaPicker(mediaKit: MediaKit, onPicked: (List<Uri>) -> Unit): MediaPicker {
    // Keyed on mediaKit, so recompositions reuse one contract instance rather than building
    // another.
    val contract = remember(mediaKit) { mediaKit.pickContract() }
    val launcher =
        rememberLauncherForActivityResult(contract) { uris ->
            onPicked(uris)
        }
    // Keyed on launcher, so recompositions return the same MediaPicker until the launcher changes.
    return remember(launcher) { MediaPicker { request -> launcher.launch(request) } }
}

/**
 * Captures a photo. Returns a function to invoke (it needs no arguments once bound); the callback
 * receives the contract's result, which may be null.
 */
@Composable
public fun rememberImageCapture(mediaKit: MediaKit, onCaptured: (Uri?) -> Unit): () -> Unit {
    val contract = remember(mediaKit) { mediaKit.captureContract() }
    val launcher =
        rememberLauncherForActivityResult(contract) { uri ->
            onCaptured(uri)
        }
    // The capture contract takes Unit as input; the returned lambda stays the same until the
    // launcher changes.
    return remember(launcher) { { launcher.launch(Unit) } }
}
