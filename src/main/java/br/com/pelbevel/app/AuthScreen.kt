package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Seconds before the recovery e-mail can be sent again. */
private const val RECOVERY_RESEND_SECONDS = 60

/**
 * Sign-in screen with its AuthMode states: LOGIN and REGISTER forms, then the password recovery
 * request and its "sent" confirmation.
 */
@Composable
internal fun AuthScreen(vm: ConsistenciaViewModel) {
    var mode by rememberSaveable { mutableStateOf(AuthMode.LOGIN) }
    var email by rememberSaveable { mutableStateOf("") }
    var retrySeconds by remember { mutableIntStateOf(0) }
    LaunchedEffect(retrySeconds) {
        if (retrySeconds > 0) {
            delay(1_000)
            retrySeconds--
        }
    }
    val sendRecovery: (String) -> Unit = { address ->
        email = address
        vm.requestPasswordReset(address) {
            mode = AuthMode.RECOVERY_SENT
            retrySeconds = RECOVERY_RESEND_SECONDS
        }
    }
    // An error belongs to the form that showed it: switching mode clears it.
    val switchMode: (AuthMode) -> Unit = { vm.clearAuthError(); mode = it }
    when (mode) {
        AuthMode.RECOVER -> PasswordRecoveryRequestScreen(
            initialEmail = email,
            busy = vm.authBusy,
            error = vm.authError,
            onBack = { switchMode(AuthMode.LOGIN) },
            onSend = sendRecovery,
        )
        AuthMode.RECOVERY_SENT -> PasswordRecoverySentScreen(
            busy = vm.authBusy,
            error = vm.authError,
            retrySeconds = retrySeconds,
            onResend = { sendRecovery(email) },
            onBackToLogin = { switchMode(AuthMode.LOGIN) },
        )
        AuthMode.LOGIN, AuthMode.REGISTER -> SignInForm(
            vm = vm,
            register = mode == AuthMode.REGISTER,
            email = email,
            onEmailChange = { email = it },
            onMode = switchMode,
        )
    }
}

@Composable
private fun SignInForm(
    vm: ConsistenciaViewModel,
    register: Boolean,
    email: String,
    onEmailChange: (String) -> Unit,
    onMode: (AuthMode) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var role by rememberSaveable { mutableStateOf(UserRole.PATIENT) }
    var crp by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    // Errors of the local path come back as the return value; the cloud path reports through
    // vm.authError.
    var localError by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Consistência", style = MaterialTheme.typography.headlineMedium)
        Text(if (register) "Criar conta" else "Entrar", style = MaterialTheme.typography.titleMedium)
        if (register) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
        }
        OutlinedTextField(
            email, onEmailChange, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Senha") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (register) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(role == UserRole.PATIENT, { role = UserRole.PATIENT }, label = { Text("Sou paciente") })
                FilterChip(role == UserRole.PSYCHOLOGIST, { role = UserRole.PSYCHOLOGIST }, label = { Text("Sou psicólogo(a)") })
            }
            if (role == UserRole.PSYCHOLOGIST) {
                OutlinedTextField(crp, { crp = it }, Modifier.fillMaxWidth(), label = { Text("CRP") }, placeholder = { Text("05/12345") }, singleLine = true)
            }
            OutlinedTextField(
                phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Celular/WhatsApp com DDD") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
        }
        (localError ?: vm.authError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        vm.cloudNotice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Button(
            enabled = !vm.authBusy,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                localError = if (register) vm.register(name, email, password, role, crp, phone) else vm.login(email, password)
            },
        ) { Text(if (vm.authBusy) "Aguarde..." else if (register) "Criar conta" else "Entrar") }
        TextButton(modifier = Modifier.fillMaxWidth(), onClick = { localError = null; onMode(if (register) AuthMode.LOGIN else AuthMode.REGISTER) }) {
            Text(if (register) "Já tenho conta" else "Criar uma conta")
        }
        if (!register) {
            TextButton(modifier = Modifier.fillMaxWidth(), onClick = { localError = null; onMode(AuthMode.RECOVER) }) { Text("Esqueci minha senha") }
        }
    }
}
