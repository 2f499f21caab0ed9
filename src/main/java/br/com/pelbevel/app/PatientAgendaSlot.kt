/*
 * Pairs a telehealth slot with its availability status string.
 */
package br.com.pelbevel.app

data class PatientAgendaSlot(val slot: TelehealthSlot, val status: String)
