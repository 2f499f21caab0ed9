/*
 * Hosts the Compose app and turns launch intents into pending UI actions: a notification
 * destination and a password-reset action are kept as Compose state, and patient invite data and
 * the app open are recorded elsewhere. The content draws ConsistenciaApp under a full-screen
 * overlay that shows the launcher icon, scales it up and then fades it away. ConsistenciaApp
 * clears each pending action through its handled callback. onNewIntent repeats the intent handling
 * when the running activity receives a new intent.
 */
package br.com.pelbevel.app

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so assigning either field recomposes ConsistenciaApp with the new
     * value; null means nothing is pending.
     */
    private var notificationDestination by mutableStateOf<String?>(null)
    private var passwordResetAction by mutableStateOf<PasswordResetAction?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // A null intent or a missing "destination" extra both leave this null.
        notificationDestination = intent?.getStringExtra("destination")
        passwordResetAction = PasswordResetAction.from(intent?.data)
        PatientInviteStore.capture(this, intent)
        AppIconManager.recordAppOpened(this)
        // StrictMode runs only in debug builds, and violations are logged rather than crashing the
        // app.
        if (BuildConfig.DEBUG) {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectLeakedClosableObjects()
                    .detectLeakedRegistrationObjects()
                    .penaltyLog()
                    .build(),
            )
        }
        setContent {
            ConsistenciaTheme {
                var showLaunchIcon by remember { mutableStateOf(true) }
                // The scale starts at 0.72, and the effect below sets the target to 1, so
                // animateFloatAsState animates from 0.72 to 1 over 500 ms.
                var launchIconScale by remember { mutableFloatStateOf(0.72f) }
                val animatedScale by animateFloatAsState(
                    targetValue = launchIconScale,
                    animationSpec = tween(durationMillis = 500),
                    label = "launchIconScale",
                )
                // Grow the launch icon, then fade the overlay out after a short pause
                LaunchedEffect(Unit) {
                    launchIconScale = 1f
                    // The 900 ms pause starts when the target is set, so the scale finishes about
                    // 400 ms before the 250 ms fade begins. The overlay is gone roughly 1150 ms
                    // after the first composition.
                    delay(900)
                    showLaunchIcon = false
                }
                // Children draw in order, so the overlay declared after the app covers it until it
                // is hidden.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    ConsistenciaApp(
                        notificationDestination = notificationDestination,
                        onNotificationHandled = { notificationDestination = null },
                        passwordResetAction = passwordResetAction,
                        onPasswordResetHandled = { passwordResetAction = null },
                    )
                    AnimatedVisibility(
                        visible = showLaunchIcon,
                        exit = fadeOut(tween(durationMillis = 250)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.background),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(R.mipmap.ic_consistencia_normal),
                                contentDescription = "Consistência",
                                modifier = Modifier
                                    .size(156.dp)
                                    .graphicsLayer {
                                        // The scale is applied in the graphics layer, so the drawn
                                        // icon grows while its 156 dp layout size stays the same.
                                        scaleX = animatedScale
                                        scaleY = animatedScale
                                    },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This replaces the stored intent, so later reads of intent see the newest one.
        setIntent(intent)
        PatientInviteStore.capture(this, intent)
        // Overwritten unconditionally, so a new intent without the extra clears any pending
        // destination.
        notificationDestination = intent.getStringExtra("destination")
        // The reset action is replaced only when the new intent parses to one, so a pending action
        // survives an unrelated intent.
        PasswordResetAction.from(intent.data)?.let { passwordResetAction = it }
    }
}
