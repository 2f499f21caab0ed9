package br.com.pelbevel.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.util.Consumer
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The app's root: MainActivity hands it the pending notification destination and password-reset
 * action, each with the callback that clears it once handled. It routes by the ViewModel's state:
 * a reset link first, then sign-in, consent, a patient's pending invite, onboarding, and the area
 * of the user's role.
 */
@Composable
internal fun ConsistenciaApp(
    notificationDestination: String?,
    onNotificationHandled: () -> Unit,
    passwordResetAction: PasswordResetAction?,
    onPasswordResetHandled: () -> Unit,
) {
    val vm: ConsistenciaViewModel = viewModel()
    val user = vm.currentUser
    val context = LocalContext.current
    // A captured invite link: its welcome dialog shows before sign-in, its acceptance after.
    var inviteRevision by remember { mutableIntStateOf(0) }
    // A link that reaches the open app (onNewIntent) is read again at the recomposition that follows.
    val activity = context as? ComponentActivity
    DisposableEffect(activity) {
        val onNewIntent = Consumer<Intent> { inviteRevision++ }
        activity?.addOnNewIntentListener(onNewIntent)
        onDispose { activity?.removeOnNewIntentListener(onNewIntent) }
    }
    val invitePending = remember(user?.id, inviteRevision) { PatientInviteStore.hasPending(context) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when {
            passwordResetAction != null -> PasswordResetScreen(
                action = passwordResetAction,
                busy = vm.authBusy,
                error = vm.authError,
                onVerify = vm::verifyPasswordResetCode,
                onConfirm = vm::confirmPasswordReset,
                onReturnToLogin = onPasswordResetHandled,
            )
            user == null -> {
                AuthScreen(vm)
                if (invitePending) PatientInviteWelcomeDialog()
            }
            user.consentVersion != CURRENT_CONSENT_VERSION -> ConsentScreen(vm)
            invitePending && user.role == UserRole.PATIENT ->
                PatientInviteAcceptanceScreen(vm, user, onFinished = { inviteRevision++ })
            !vm.onboardingDone -> OnboardingScreen(vm)
            vm.adminMode -> ConsistenciaAdminShell(vm, user)
            vm.activeConsistencyRoomAppointmentId != null -> ConsistencyRoomScreen(vm, user)
            user.role == UserRole.PSYCHOLOGIST -> ProfessionalHomeScreen(vm, user, notificationDestination, onNotificationHandled)
            else -> PatientHomeScreen(vm, user, notificationDestination, onNotificationHandled)
        }
    }
}

/** The consent version that acceptUpdatedConsent records. */
internal const val CURRENT_CONSENT_VERSION = "2026-09-16-v2"
