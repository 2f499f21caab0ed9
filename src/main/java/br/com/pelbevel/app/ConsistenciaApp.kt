package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The app's root: MainActivity hands it the pending notification destination and password-reset
 * action, each with the callback that clears it once handled. It routes by the ViewModel's state:
 * a reset link first, then sign-in, consent, onboarding, and the area of the user's role.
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
            user == null -> AuthScreen(vm)
            user.consentVersion != CURRENT_CONSENT_VERSION -> ConsentScreen(vm)
            !vm.onboardingDone -> OnboardingScreen(vm)
            vm.activeConsistencyRoomAppointmentId != null -> ConsistencyRoomScreen(vm, user)
            user.role == UserRole.PSYCHOLOGIST -> ProfessionalHomeScreen(vm, user)
            else -> PatientHomeScreen(vm, user)
        }
    }
}

/** The consent version that acceptUpdatedConsent records. */
internal const val CURRENT_CONSENT_VERSION = "2026-09-16-v2"
