/*
 * Stops the VideoView's playback when the owning disposable effect leaves composition.
 */
package com.altavel.sift

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult

class StopPlaybackOnDispose(private val view: VideoView) : DisposableEffectResult {
    override fun dispose() {
        view.stopPlayback()
    }
}
