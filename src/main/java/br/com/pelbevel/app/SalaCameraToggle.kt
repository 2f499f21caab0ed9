/*
 * Toggles the local camera from Compose state and reports any failure through a user-facing notice
 * instead of throwing.
 */
package br.com.pelbevel.app

import androidx.compose.runtime.MutableState
import io.livekit.android.compose.types.LocalMedia

internal suspend fun toggleCamera(
    localMedia: LocalMedia,
    cameraEnabled: MutableState<Boolean>,
    controlNotice: MutableState<String?>,
) {
    // cameraEnabled changes only on success, so after a failure it keeps its previous value.
    SalaCameraController.setEnabled(localMedia, !cameraEnabled.value)
        .onSuccess { enabled -> cameraEnabled.value = enabled }
        .onFailure { controlNotice.value = "Não foi possível alterar a câmera." }
}
