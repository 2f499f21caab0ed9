/*
 * Releases the view model's agenda range when Compose disposes the effect that returned this
 * result.
 */
package br.com.pelbevel.app

import androidx.compose.runtime.DisposableEffectResult

internal class AgendaRangeReleaser(
    private val vm: ConsistenciaViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.releaseAgendaRange()
    }
}
