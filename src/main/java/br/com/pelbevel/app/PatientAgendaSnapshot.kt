/*
 * Bundles one calendar month, its agenda days and a generation timestamp.
 */
package br.com.pelbevel.app

import java.time.YearMonth

data class PatientAgendaSnapshot(
    val month: YearMonth,
    val generatedAt: Long,
    val days: List<PatientAgendaDay>,
)
