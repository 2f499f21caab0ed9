/*
 * Sends the question and chosen approach to the clinical assistant service, then writes the result
 * into the caller's Compose state.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clinicalAssistantQuery(
    context: Context,
    selectedApproach: TherapeuticApproach,
    question: MutableState<String>,
    response: MutableState<ClinicalAssistantResponse?>,
    showDeepAnalysis: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    isQuerying: MutableState<Boolean>
) {
    val result = ClinicalAssistantService.query(
        context.applicationContext,
        question.value,
        selectedApproach
    )
    when (result) {
        is ClinicalAssistantResult.Ready -> {
            response.value = result.response
            // A new answer starts with deep analysis collapsed.
            showDeepAnalysis.value = false
        }
        is ClinicalAssistantResult.Unavailable -> {
            // Clearing the response keeps an old answer from showing next to the status message.
            response.value = null
            statusMessage.value = result.message
        }
    }
    // Reached after either result, so the querying flag ends once the service answers.
    isQuerying.value = false
}
