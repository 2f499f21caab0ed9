package br.com.pelbevel.app

import java.util.UUID

// Resumo pós-sessão salvo localmente por paciente.
internal data class ProfessionalPostSessionRecord(
    val appointmentId: String = "",
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val sessionFocus: String = "",
    val patientPresentation: String = "",
    val clinicalHighlight: String = "",
    val nextSessionDirection: String = "",
    val practicalCombination: String = "",
    val oneLineSummary: String = "",
    val observations: String = "",
    val nextSessionReminder: String = "",
    val attentionMarker: String = "Sem destaque"
)
