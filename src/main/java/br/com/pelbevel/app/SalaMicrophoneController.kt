/*
 * Sets the local microphone state, returning the requested flag on success or any thrown error as
 * a failed Result.
 */
package br.com.pelbevel.app

import io.livekit.android.compose.types.LocalMedia

object SalaMicrophoneController {
    suspend fun setEnabled(localMedia: LocalMedia, enabled: Boolean): Result<Boolean> = runCatching {
        localMedia.setMicrophoneEnabled(enabled)
        enabled
    }
}
