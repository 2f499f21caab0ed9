/*
 * Wraps the view model's recent check-in sync retry as a no-argument callback.
 */
package br.com.pelbevel.app

internal class TodayRetryRecentCheckInSync(
    private val vm: ConsistenciaViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.retryRecentCheckInSync()
    }
}
