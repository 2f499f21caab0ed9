/*
 * Carries one clinical assistant reply as an immutable data class with value-based equality.
 */
package br.com.pelbevel.app

/**
 * Only the first three fields are required; the rest default to empty.
 */
data class ClinicalAssistantResponse(
    val suggestion: String,
    val possibleQuestion: String,
    val clinicalDirection: String,
    val concept: String = "",
    val relatedCharacteristics: List<String> = emptyList(),
    val possibleQuestions: List<String> = emptyList(),
    val relatedTechniques: List<String> = emptyList(),
    val followUpPoints: List<String> = emptyList(),
    val classifications: List<String> = emptyList(),
    val futureReferences: List<String> = emptyList()
)
