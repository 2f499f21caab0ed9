package br.com.pelbevel.app

import androidx.compose.runtime.MutableState
import io.livekit.android.compose.types.LocalMedia

/** Alterna o microfone e só atualiza o estado local com o valor confirmado pelo controlador. */
internal suspend fun microphoneToggle(
    media: LocalMedia,
    micEnabled: MutableState<Boolean>,
    controlNotice: MutableState<String?>
) {
    // Requests the opposite of the current state. On failure micEnabled keeps its old value and
    // only the notice changes.
    SalaMicrophoneController.setEnabled(media, !micEnabled.value)
        .onSuccess { micEnabled.value = it }
        .onFailure { controlNotice.value = "Não foi possível alterar o microfone." }
}
