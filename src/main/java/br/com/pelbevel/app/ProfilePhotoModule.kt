/*
 * Shows and edits a patient's profile photo. SecurePatientAvatar fetches the photo's bytes through
 * ProfilePhotoGateway and decodes them into a circular image, and falls back to a person icon when
 * there is nothing to show. PatientProfilePhotoEditor wraps that avatar in a card where the user
 * can pick an image, preview it, save it, drop the pick, or remove the stored photo after a
 * confirmation dialog. The editor keeps its state in MutableState holders and launches the pick,
 * save and remove helpers in a composition scope, handing them those holders. Its avatar is keyed
 * on refreshKey, so any new value makes the avatar load again.
 */
package br.com.pelbevel.app

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun SecurePatientAvatar(
    patientId: String,
    patientName: String,
    modifier: Modifier = Modifier,
    refreshKey: Int = 0
) {
    val context = LocalContext.current
    // Keyed on patientId and refreshKey, so a change to either resets the image to null, and the
    // icon shows until the new load finishes.
    var image by remember(patientId, refreshKey) { mutableStateOf<ImageBitmap?>(null) }

    // When patientId or refreshKey changes, Compose cancels the running effect and starts a new
    // one, so only the latest keys drive the load.
    LaunchedEffect(patientId, refreshKey) {
        // The gateway gets the application context, not the composition's context.
        val bytes = ProfilePhotoGateway.load(context.applicationContext, patientId)
        // Null bytes leave the image null. So do bytes that BitmapFactory can't decode, because
        // decodeByteArray then returns null. In both cases the icon shows.
        image = bytes
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            ?.asImageBitmap()
    }

    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            // Copied into a local val because a delegated state property can't be smart-cast to
            // non-null.
            val loadedImage = image
            if (loadedImage != null) {
                Image(
                    bitmap = loadedImage,
                    contentDescription = "Foto de $patientName",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = "Avatar de $patientName",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
fun PatientProfilePhotoEditor(
    patientId: String,
    patientName: String,
    modifier: Modifier = Modifier,
    onPhotoChanged: () -> Unit = {}
) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the editor leaves the composition.
    val scope = rememberCoroutineScope()
    // All editor state is keyed on patientId. Switching patient drops any pending selection,
    // message, busy flag and open dialog.
    // The state holders go to readSelectedPhoto, uploadProfilePhoto and removeProfilePhoto.
    val refreshKeyState = remember(patientId) { mutableStateOf(0) }
    // The delegate and the holder are the same state, so writes from the helpers and from the
    // click handlers both trigger recomposition.
    var refreshKey by refreshKeyState
    val selectedBytesState = remember(patientId) { mutableStateOf<ByteArray?>(null) }
    var selectedBytes by selectedBytesState
    val selectedPreviewState = remember(patientId) { mutableStateOf<ImageBitmap?>(null) }
    var selectedPreview by selectedPreviewState
    val busyState = remember(patientId) { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember(patientId) { mutableStateOf<String?>(null) }
    var message by messageState
    // Only this composable reads and writes the dialog flag, so it needs no separate holder.
    var showRemoveConfirmation by remember(patientId) { mutableStateOf(false) }

    // GetContent gives a null uri when the user backs out of the picker, and then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reading the picked content runs in the composition scope. It gets the holders for
        // message, selected bytes and preview.
        scope.launch { readSelectedPhoto(context, uri, messageState, selectedBytesState, selectedPreviewState) }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(ConsistenciaUiTokens.CardRadius.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Foto de perfil", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

            // A local copy for the same smart-cast reason as in the avatar.
            val preview = selectedPreview
            if (preview != null) {
                Surface(modifier = Modifier.size(96.dp), shape = CircleShape) {
                    Image(
                        bitmap = preview,
                        contentDescription = "Pré-visualização da foto",
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
            } else {
                // The stored photo shows only while nothing is picked. Passing refreshKey means a
                // new value from the helpers reloads it.
                SecurePatientAvatar(
                    patientId = patientId,
                    patientName = patientName,
                    refreshKey = refreshKey,
                    modifier = Modifier.size(96.dp)
                )
            }

            Text(patientName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

            OutlinedButton(
                onClick = { picker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            ) {
                Text(if (selectedBytes == null) "Adicionar ou alterar foto" else "Escolher outra foto")
            }

            // Save and cancel appear only after a pick has produced bytes.
            if (selectedBytes != null) {
                // The handler checks busy again because a second tap can land before recomposition
                // disables the button. The bytes are read before launching, so the upload uses the
                // selection as it was at the tap.
                Button(
                    onClick = {
                        val bytes = selectedBytes ?: return@Button
                        if (busy) return@Button
                        busy = true
                        message = "Salvando foto..."
                        scope.launch {
                            // The upload gets the captured bytes, the callback and the same state
                            // holders the UI reads, so its writes show up directly in this card.
                            uploadProfilePhoto(
                                context, bytes, onPhotoChanged, selectedBytesState, selectedPreviewState,
                                refreshKeyState, messageState, busyState,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy
                ) {
                    Text(if (busy) "Salvando..." else "Salvar foto")
                }

                // Cancelling only clears the local pick and message. The stored photo is not
                // touched, and the preview falls back to the avatar.
                TextButton(
                    onClick = {
                        selectedBytes = null
                        selectedPreview = null
                        message = null
                    },
                    enabled = !busy
                ) {
                    Text("Cancelar escolha")
                }
            }

            // This button only opens the confirmation dialog. Nothing is removed until the dialog
            // is confirmed.
            OutlinedButton(
                onClick = { showRemoveConfirmation = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            ) {
                Text("Remover foto")
            }

            // The status line appears only while message is non-null.
            message?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // This hint is fixed text. No check in this file compares the picked bytes with it.
            Text(
                text = "Formatos permitidos: JPG, JPEG, PNG ou WEBP • máximo 10 MB.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    // The dialog is built outside the card and appears only while the flag is set.
    if (showRemoveConfirmation) {
        // Confirming closes the dialog, then sets busy and the progress message before the launch,
        // so the buttons are disabled right away.
        AlertDialog(
            onDismissRequest = { showRemoveConfirmation = false },
            title = { Text("Remover foto de perfil?") },
            text = { Text("A foto será removida somente após confirmar esta ação. O paciente continuará cadastrado.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRemoveConfirmation = false
                        busy = true
                        message = "Removendo foto..."
                        scope.launch {
                            // Removal gets the same holders as the upload, but no bytes.
                            removeProfilePhoto(
                                context, onPhotoChanged, selectedBytesState, selectedPreviewState,
                                refreshKeyState, messageState, busyState,
                            )
                        }
                    }
                ) {
                    Text("Remover")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveConfirmation = false }) {
                    Text("Cancelar")
                }
            }
        )
    }
}
