/*
 * Asks the gateway to delete the stored photo and reports the outcome through the caller's Compose
 * states, clearing any pending selection on success.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun removeProfilePhoto(
    context: Context,
    onPhotoChanged: () -> Unit,
    selectedBytes: MutableState<ByteArray?>,
    selectedPreview: MutableState<ImageBitmap?>,
    refreshKey: MutableState<Int>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    when (ProfilePhotoGateway.remove(context.applicationContext)) {
        ProfilePhotoResult.Success -> {
            selectedBytes.value = null
            selectedPreview.value = null
            // Incrementing refreshKey gives anything keyed on it a new value, so it reloads the
            // now-removed photo.
            refreshKey.value += 1
            onPhotoChanged()
            message.value = "Foto de perfil removida com sucesso."
        }
        ProfilePhotoResult.SessionExpired -> message.value = "Sua sessão expirou. Entre novamente."
        else -> message.value = "Não foi possível remover sua foto de perfil. Tente novamente."
    }
    // Reset after every branch, whatever the outcome.
    busy.value = false
}
