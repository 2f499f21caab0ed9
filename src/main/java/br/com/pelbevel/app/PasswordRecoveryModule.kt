/*
 * Compose screens for a password recovery flow that share one page layout, RecoveryPage, and one
 * error style, RecoveryError. The request screen checks the typed e-mail locally and hands the
 * trimmed address to onSend. The sent screen gates resending on busy and a retrySeconds countdown
 * that the caller must keep lowering. The reset screen checks the link code through onVerify when
 * it first appears, then moves between VERIFYING, READY, INVALID and SUCCESS, and calls onConfirm
 * only after validateNewPassword passes. The caller owns busy and error; each screen keeps only
 * its own form state.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

fun isValidAccountEmail(value: String): Boolean =
    Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(value.trim())

/**
 * Returns the message for the first failing check, or null when all pass. "abc" with an empty
 * confirmation gets the blank-field message, not the length one; "abcdefgh" against "abcdefgi"
 * gets the mismatch message.
 */
fun validateNewPassword(password: String, confirmation: String): String? = when {
    password.isBlank() || confirmation.isBlank() -> "Preencha os dois campos de senha."
    password.length < 8 -> "Use uma senha com pelo menos 8 caracteres."
    password != confirmation -> "As senhas não coincidem."
    else -> null
}

@Composable
fun PasswordRecoveryRequestScreen(
    initialEmail: String,
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
) {
    // Keyed on initialEmail, so a new value from the caller replaces whatever the user had typed.
    var email by remember(initialEmail) { mutableStateOf(initialEmail) }
    var localError by remember { mutableStateOf<String?>(null) }

    RecoveryPage(title = "Recuperar senha") {
        Text("Informe o e-mail cadastrado no Consistência. Enviaremos as instruções para redefinir sua senha.")
        // Input is cut to 254 characters, and each edit clears localError so a stale message
        // disappears as soon as the user types.
        OutlinedTextField(
            value = email,
            onValueChange = {
                email = it.take(254)
                localError = null
            },
            label = { Text("E-mail") },
            isError = localError != null,
            supportingText = localError?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // The caller's error sits apart from localError, so both can be shown at once.
        RecoveryError(error)
        // Disabled while busy to block repeat sends. Validation runs only on click: a blank field
        // is checked before the format check, so empty input gets the more specific message. The
        // field keeps the untrimmed text, but onSend gets the trimmed address.
        Button(
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                localError = when {
                    email.isBlank() -> "Informe seu e-mail."
                    !isValidAccountEmail(email) -> "Informe um e-mail válido."
                    else -> null
                }
                if (localError == null) onSend(email.trim())
            },
        ) {
            Text(if (busy) "Enviando..." else "Enviar link de recuperação")
        }
        TextButton(modifier = Modifier.fillMaxWidth(), onClick = onBack) {
            Text("Voltar")
        }
    }
}

/**
 * The screen holds no state of its own. The caller must lower retrySeconds over time, and
 * resending is enabled only when nothing is busy and retrySeconds is exactly zero.
 */
@Composable
fun PasswordRecoverySentScreen(
    busy: Boolean,
    error: String?,
    retrySeconds: Int,
    onResend: () -> Unit,
    onBackToLogin: () -> Unit,
) {
    RecoveryPage(title = "Confira seu e-mail") {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
        ) {
            Text(
                "Se houver uma conta com esse e-mail, você receberá um link para criar uma nova senha.",
                modifier = Modifier.padding(16.dp),
            )
        }
        Text("Não recebeu o e-mail?", fontWeight = FontWeight.SemiBold)
        RecoveryError(error)
        OutlinedButton(
            enabled = !busy && retrySeconds == 0,
            modifier = Modifier.fillMaxWidth(),
            onClick = onResend,
        ) {
            // busy wins over the countdown, so busy with retrySeconds 30 shows "Enviando...".
            Text(
                when {
                    busy -> "Enviando..."
                    retrySeconds > 0 -> "Enviar novamente em ${retrySeconds}s"
                    else -> "Enviar novamente"
                },
            )
        }
        TextButton(modifier = Modifier.fillMaxWidth(), onClick = onBackToLogin) {
            Text("Voltar ao login")
        }
    }
}

@Composable
internal fun PasswordResetScreen(
    action: PasswordResetAction,
    busy: Boolean,
    error: String?,
    onVerify: (String, (Boolean) -> Unit) -> Unit,
    onConfirm: (String, String, (Boolean) -> Unit) -> Unit,
    onReturnToLogin: () -> Unit,
) {
    // Keyed on action.code, so a new code starts again at VERIFYING. The password fields below are
    // not keyed and keep their text.
    var state by remember(action.code) { mutableStateOf(ResetScreenState.VERIFYING) }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var showConfirmation by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }

    // Runs onVerify once for each code, and the callback picks READY or INVALID. If the callback
    // is never called, the screen stays on the verifying message.
    LaunchedEffect(action.code) {
        onVerify(action.code) { valid ->
            state = if (valid) ResetScreenState.READY else ResetScreenState.INVALID
        }
    }

    // Only SUCCESS changes the title; every other state shares the creation title.
    val title = when (state) {
        ResetScreenState.SUCCESS -> "Senha atualizada com sucesso"
        else -> "Criar nova senha"
    }
    RecoveryPage(title = title) {
        when (state) {
            ResetScreenState.VERIFYING -> {
                Text("Validando o link seguro...")
            }
            ResetScreenState.INVALID -> {
                // The caller's error is shown when present; otherwise a default expired-link
                // message is shown.
                RecoveryError(error ?: "Este link é inválido ou expirou. Solicite um novo link.")
                Button(modifier = Modifier.fillMaxWidth(), onClick = onReturnToLogin) {
                    Text("Voltar ao login")
                }
            }
            ResetScreenState.SUCCESS -> {
                Text("Sua senha foi alterada. Use a nova senha no próximo acesso.")
                Button(modifier = Modifier.fillMaxWidth(), onClick = onReturnToLogin) {
                    Text("Ir para o login")
                }
            }
            ResetScreenState.READY -> {
                Text("Defina uma senha com pelo menos 8 caracteres.")
                PasswordField(
                    label = "Nova senha",
                    value = password,
                    visible = showPassword,
                    onValueChange = {
                        password = it
                        localError = null
                    },
                    onToggleVisibility = { showPassword = !showPassword },
                )
                PasswordField(
                    label = "Confirmar nova senha",
                    value = confirmation,
                    visible = showConfirmation,
                    onValueChange = {
                        confirmation = it
                        localError = null
                    },
                    onToggleVisibility = { showConfirmation = !showConfirmation },
                )
                // localError wins over the caller's error, so a mismatch message hides a server
                // message. The next edit clears localError, and the caller's error shows again.
                RecoveryError(localError ?: error)
                // onConfirm gets the code and the password. A callback of true moves the screen to
                // SUCCESS. A callback of false leaves it in READY with both fields kept, so the
                // user can try again.
                Button(
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        localError = validateNewPassword(password, confirmation)
                        if (localError == null) {
                            onConfirm(action.code, password) { success ->
                                if (success) state = ResetScreenState.SUCCESS
                            }
                        }
                    },
                ) {
                    Text(if (busy) "Atualizando..." else "Atualizar senha")
                }
            }
        }
    }
}

/**
 * Cuts input to 4096 characters before passing it on. The caller owns the visibility flag, and the
 * icon shows the action a tap will perform: VisibilityOff while the text is visible.
 */
@Composable
private fun PasswordField(
    label: String,
    value: String,
    visible: Boolean,
    onValueChange: (String) -> Unit,
    onToggleVisibility: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(4096)) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            IconButton(onClick = onToggleVisibility) {
                Icon(
                    imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (visible) "Ocultar senha" else "Mostrar senha",
                )
            }
        },
    )
}

/**
 * Scrollable column with a fixed header of lock icon, app name and title, followed by the caller's
 * content. Children are spaced 16dp apart. The title is marked as a heading so accessibility
 * services can jump to it.
 */
@Composable
private fun RecoveryPage(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // contentDescription is null, so screen readers skip this decorative icon.
        Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("Consistência", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        // Because of spacedBy, this spacer makes the gap between title and content 16 + 2 + 16 =
        // 34dp instead of 16dp.
        Spacer(Modifier.height(2.dp))
        content()
    }
}

@Composable
private fun RecoveryError(message: String?) {
    // A null message renders nothing, so callers can pass an optional error directly. The
    // assertive live region below makes screen readers announce a message as soon as it appears or
    // changes.
    message ?: return
    Text(
        message,
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
    )
}
