/*
 * Wraps the view model's agenda-notification update as a plain (Boolean) -> Unit callback.
 */
package br.com.pelbevel.app

internal class AgendaNotificationsEnabledSetter(
    private val vm: ConsistenciaViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.updateAgendaNotificationsEnabled(enabled)
    }
}
