/*
 * Pairs one calendar date with its day state string and slots.
 */
package br.com.pelbevel.app

import java.time.LocalDate

data class PatientAgendaDay(val date: LocalDate, val state: String, val slots: List<PatientAgendaSlot>)
