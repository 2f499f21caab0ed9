/*
 * Loads a picked image through the gateway, decodes it into a preview and writes the bytes, the
 * preview and a user message into the caller's Compose states. Every branch either sets both
 * selection states or clears both, so a preview never outlives its bytes.
 */
package br.com.pelbevel.app

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun readSelectedPhoto(
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
    selectedBytes: MutableState<ByteArray?>,
    selectedPreview: MutableState<ImageBitmap?>,
) {
    // Clears the previous message first so a stale notice never shows beside the new result.
    message.value = null
    val result = ProfilePhotoGateway.readSelectedImage(context.applicationContext, uri)
    // The gateway returns a pair: an outcome first and the bytes second, and a null outcome means
    // no error.
    when (result.first) {
        ProfilePhotoResult.TooLarge -> {
            selectedBytes.value = null
            selectedPreview.value = null
            message.value = "A imagem deve ter no máximo 10 MB."
        }
        ProfilePhotoResult.InvalidFormat -> {
            selectedBytes.value = null
            selectedPreview.value = null
            message.value = "Escolha uma imagem JPG, JPEG, PNG ou WEBP válida."
        }
        null -> {
            val bytes = result.second
            val preview = bytes?.let { data ->
                BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
            }
            // A non-null byte array that BitmapFactory cannot decode still counts as a failure, so
            // unreadable data is never kept for upload.
            if (bytes != null && preview != null) {
                selectedBytes.value = bytes
                selectedPreview.value = preview
                message.value = "Pré-visualização pronta. Toque em Salvar foto para confirmar."
            } else {
                selectedBytes.value = null
                selectedPreview.value = null
                message.value = "Não foi possível visualizar esta imagem."
            }
        }
        else -> {
            // Any other outcome, such as Failure or SessionExpired, clears the selection with a
            // generic message.
            selectedBytes.value = null
            selectedPreview.value = null
            message.value = "Não foi possível preparar esta imagem."
        }
    }
}
