/*
 * Builds an optional follow-up warning from the first three check-ins in the list, returning null
 * when there are fewer than two or neither threshold is hit at least twice.
 */
package br.com.pelbevel.app

internal object FollowUpSignalEngine {

    fun create(checkIns: List<CheckIn>): String? {
        val recent = checkIns.take(3)
        if (recent.size < 2) return null

        val highAnxiety = recent.count { it.anxiety >= 8 }
        val lowMood = recent.count { it.mood <= 3 }

        // Anxiety is tested first, so anxiety 9,8,2 with mood 2,3,5 yields only the anxiety
        // message.
        return when {
            highAnxiety >= 2 ->
                "Sinal de acompanhamento: ansiedade alta em $highAnxiety dos últimos ${recent.size} registros."
            lowMood >= 2 ->
                "Sinal de acompanhamento: humor baixo em $lowMood dos últimos ${recent.size} registros."
            else -> null
        }
    }
}
