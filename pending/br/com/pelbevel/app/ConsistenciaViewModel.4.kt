package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {

    private var cloudSession = false

    private var agendaCachedMonths: Map<Long, AgendaMonthSnapshot> = emptyMap()

    private var agendaRange: Pair<Long, Long>? = null

    private var agendaGeneration = 0

    internal suspend fun loadAgendaMonth(from: Long, to: Long) {
        val user = currentUser ?: return
        val userId = user.id ?: return
        agendaRange = from to to
        val generation = ++agendaGeneration
        if (!cloudSession || "https://agenda-api.example".isBlank()) {
            agendaLoadError = "A agenda online não está disponível nesta conta."
            return
        }

        isAgendaLoading = true
        agendaLoadError = null
        // On a range change, a cached month is shown while the fetch runs; an uncached month shows
        // nothing.
        if (agendaSnapshot?.from != from || agendaSnapshot?.to != to) agendaSnapshot = agendaCachedMonths[from]
        try {
            val (appointments, requests, logistics) = coroutineScope {
                val appointmentsDeferred = async { fetchAgendaAppointments(from, to) }
                val requestsDeferred = async { fetchAgendaRequests(from, to) }
                val logisticsDeferred = async { fetchAgendaLogistics(from, to) }
                Triple(
                    appointmentsDeferred.await(),
                    requestsDeferred.await(),
                    logisticsDeferred.await(),
                )
            }
            // Drop results superseded by a newer load or a user switch.
            if (generation != agendaGeneration || currentUser?.id != userId) return
            if (appointments == null || requests == null || logistics == null) {
                agendaLoadError = "Não foi possível atualizar este mês. Verifique a conexão e a versão do servidor."
                return
            }
            agendaSnapshot = AgendaMonthSnapshot(from, to, appointments, requests, logistics)
            // Keep only the three most recently loaded months.
            agendaCachedMonths = (agendaCachedMonths - from + (from to agendaSnapshot!!)).toList().takeLast(3).toMap()
            // The range is half-open, so an item starting exactly at `to` is kept as part of the
            // next month.
            telehealthRequests = (telehealthRequests.filterNot { it.requestedStartAt in from until to } + requests)
                .distinctBy { it.id }
                .sortedByDescending { it.requestedStartAt }
            upcomingAppointments = (upcomingAppointments.filterNot { it.startsAt in from until to } + appointments)
                .distinctBy { it.id }
                .sortedBy { it.startsAt }
            // Fetched entries overwrite matching keys; entries are never removed here.
            sessionLogisticsByAppointmentId = sessionLogisticsByAppointmentId + logistics
            agendaLoadError = null
        } finally {
            // Only the newest load clears the flag, so a stale one finishing cannot hide the
            // spinner of a newer load.
            if (generation == agendaGeneration) isAgendaLoading = false
        }
    }

    fun releaseAgendaRange() {
        agendaRange = null
        // Bumping the generation makes any in-flight load drop its results and leave the loading
        // flag alone.
        agendaGeneration += 1
        isAgendaLoading = false
    }

    private fun refreshVisibleAgendaMonth() {
        val range = agendaRange ?: return
        viewModelScope.launch { loadAgendaMonth(range.first, range.second) }
    }

    private fun agendaMutation(
        key: String,
        block: suspend () -> Unit,
    ) {
        // A key already in flight is ignored, so repeated taps do not run the same change twice.
        if (key in agendaBusyKeys) return
        val userId = currentUser?.id
        agendaBusyKeys = agendaBusyKeys + key
        viewModelScope.launch {
            try {
                block()
                if (currentUser?.id == userId) refreshVisibleAgendaMonth()
            } catch (e: Exception) {
                if (currentUser?.id == userId) {
                    agendaLoadError = "Não foi possível concluir esta alteração. Tente novamente."
                }
            } finally { if (currentUser?.id == userId) agendaBusyKeys = agendaBusyKeys - key }
        }
    }
}
