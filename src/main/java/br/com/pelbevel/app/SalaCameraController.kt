/*
 * Wraps camera toggling and switching on LiveKit local media, returning each outcome as a Result
 * so thrown errors, including an unavailable switch, become failures.
 */
package br.com.pelbevel.app

import io.livekit.android.compose.types.LocalMedia

object SalaCameraController {
    suspend fun setEnabled(localMedia: LocalMedia, enabled: Boolean): Result<Boolean> =
        runCatching {
            localMedia.setCameraEnabled(enabled)
            enabled
        }

    fun switch(localMedia: LocalMedia): Result<Unit> =
        runCatching {
            check(localMedia.cameraCanSwitchPosition) { "camera_switch_unavailable" }
            localMedia.switchCamera()
        }
}
