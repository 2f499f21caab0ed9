/*
 * Sends the selected image bytes through the gateway and maps each result to a user message in the
 * caller's Compose states. On success it clears the pending selection and increments refreshKey
 * before calling onPhotoChanged, as removeProfilePhoto does.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun uploadProfilePhoto(
    context: Context,
    bytes: ByteArray,
    onPhotoChanged: () -> Unit,
    selectedBytes: MutableState<ByteArray?>,
    selectedPreview: MutableState<ImageBitmap?>,
    refreshKey: MutableState<Int>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The when covers all five sealed cases, so adding a result type makes this statement
    // non-exhaustive and fails compilation.
    when (ProfilePhotoGateway.upload(context.applicationContext, bytes)) {
        ProfilePhotoResult.Success -> {
            selectedBytes.value = null
            selectedPreview.value = null
            refreshKey.value += 1
            onPhotoChanged()
            message.value = "Foto de perfil atualizada com sucesso."
        }
        // On rejection the selection is kept, so the preview the user tried to save stays on
        // screen.
        ProfilePhotoResult.TooLarge -> message.value = "A imagem deve ter no máximo 10 MB."
        ProfilePhotoResult.InvalidFormat -> message.value = "Escolha uma imagem JPG, JPEG, PNG ou WEBP válida."
        ProfilePhotoResult.SessionExpired -> message.value = "Sua sessão expirou. Entre novamente."
        is ProfilePhotoResult.Failure -> message.value = "Não foi possível salvar a imagem. Tente novamente."
    }
    // Cleared after every branch, whatever the upload result.
    busy.value = false
}
