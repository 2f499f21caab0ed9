/*
 * Builds a summary of today's appointments and an ordered list of patient rows, which filter then
 * narrows by the selected ProfessionalPatientFilter.
 */
package br.com.pelbevel.app

internal object ProfessionalPanoramaData {
    fun day(appointments: List<TelehealthAppointment>, now: Long): ProfessionalDaySummary {
        val today = AgendaCalendar.date(now)
        // Duplicate ids keep their first entry; slots ending at or before their start are dropped,
        // as are other dates and statuses.
        val todaysAppointments = appointments.distinctBy { it.id }
            .filter { it.endsAt > it.startsAt }
            .filter { AgendaCalendar.date(it.startsAt) == today }
            .filter { it.status in setOf("CONFIRMED", "COMPLETED", "NO_SHOW") }
        // nextAppointment scans all dates, so it may fall on another day, and may already be in
        // progress since only its end must follow now.
        return ProfessionalDaySummary(
            sessions = todaysAppointments.size,
            completed = todaysAppointments.count { it.status == "COMPLETED" },
            upcoming = todaysAppointments.count { it.status == "CONFIRMED" && it.startsAt >= now && it.endsAt > now },
            nextAppointment = appointments.distinctBy { it.id }
                .filter { it.status == "CONFIRMED" && it.endsAt > now && it.endsAt > it.startsAt }
                .minByOrNull { it.startsAt }
        )
    }

    /**
     * Signal rows come first; a missing last record time sorts as 0, below any positive time.
     */
    fun rows(patients: List<ClinicianPatientView>): List<ProfessionalPatientRow> =
        patients.distinctBy { it.profile.id }
            .map { ProfessionalPatientRow(it, ClinicalPanelEngine.create(it)) }
            .sortedWith(
                compareByDescending<ProfessionalPatientRow> { it.hasSignal }
                    .thenByDescending { it.insight.lastRecordAt ?: 0L }
            )

    fun filter(rows: List<ProfessionalPatientRow>, filter: ProfessionalPatientFilter): List<ProfessionalPatientRow> =
        when (filter) {
            ProfessionalPatientFilter.ALL -> rows
            ProfessionalPatientFilter.SIGNALS -> rows.filter { it.hasSignal }
            ProfessionalPatientFilter.GOALS -> rows.filter { it.hasGoals }
        }
}
