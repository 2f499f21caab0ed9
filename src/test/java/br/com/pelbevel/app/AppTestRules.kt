package br.com.pelbevel.app

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource

/**
 * Prepares what the host would before MainActivity starts: Robolectric runs no manifest provider,
 * so WorkManager is initialized here. Order it before the compose rule.
 */
class AppHostRule : ExternalResource() {
    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    }
}
