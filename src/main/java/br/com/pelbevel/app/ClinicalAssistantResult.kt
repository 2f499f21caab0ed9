/*
 * Models an assistant call outcome: either a response or an explanatory message.
 */
package br.com.pelbevel.app

sealed interface ClinicalAssistantResult {
    data class Ready(val response: ClinicalAssistantResponse) : ClinicalAssistantResult
    data class Unavailable(val message: String) : ClinicalAssistantResult
}
