package br.com.pelbevel.app

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.pelbevel.app.backend.BackendStandIn
import com.google.firebase.FirebaseApp
import org.junit.rules.ExternalResource

/**
 * Prepares what the host would before MainActivity starts: Robolectric runs no manifest provider,
 * so WorkManager is initialized here; the Firebase stand-in starts empty and the backend stand-in
 * starts with fresh state. Order it before the compose rule.
 */
class AppHostRule : ExternalResource() {
    override fun before() {
        FirebaseApp.clearInstancesForTest()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        BackendStandIn.start()
    }

    override fun after() {
        BackendStandIn.stop()
    }
}
