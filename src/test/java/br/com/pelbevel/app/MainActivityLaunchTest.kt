/*
 * Launches MainActivity and checks what happens at startup. An icon-only screen shows first and
 * leaves once the clock moves 1.5 seconds, and then the titled app appears. Opening the app also
 * stores an opening time, enqueues exactly one unique work, and enables the normal launcher alias
 * while the inactive one stays disabled. AppHostRule is the outer rule of the chain, so it wraps
 * the activity's whole life.
 */
package br.com.pelbevel.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityLaunchTest {
    private val composeRule = createMainActivityComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    @Test
    fun launchShowsTheAppAfterTheLaunchIconAndRecordsTheOpening() {
        // With auto-advance off the frame clock stands still, so the launch icon can be seen
        // before the test moves time by hand.
        composeRule.mainClock.autoAdvance = false
        composeRule.onNodeWithContentDescription("Consistência").assertIsDisplayed()
        composeRule.mainClock.advanceTimeBy(1_500)
        composeRule.onNodeWithContentDescription("Consistência").assertDoesNotExist()
        composeRule.onNodeWithText("Consistência").assertIsDisplayed()

        val context = composeRule.activity.applicationContext
        val openedAt = context.getSharedPreferences("consistencia_app_icon", Context.MODE_PRIVATE)
            .getLong("last_opened_at", 0L)
        // The read falls back to 0, so any positive value shows that the opening time was written.
        assertTrue(openedAt > 0L)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("consistencia-inactive-icon").get()
        // Exactly one work exists under that name, and it is still waiting.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        val packageManager = context.packageManager
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            packageManager.getComponentEnabledSetting(ComponentName(context, "br.com.pelbevel.app.NormalIconAlias")),
        )
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            packageManager.getComponentEnabledSetting(ComponentName(context, "br.com.pelbevel.app.InactiveIconAlias")),
        )
    }
}
