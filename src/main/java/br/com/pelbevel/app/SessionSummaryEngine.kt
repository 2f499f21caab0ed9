/*
 * Builds a Portuguese plain-text pre-session summary from check-ins by averaging mood, anxiety and
 * energy, listing a few recent notes and ending with a fixed suggestion.
 */
package br.com.pelbevel.app

object SessionSummaryEngine {
    fun create(checkIns: List<CheckIn>): String {
        // Returning early avoids averaging an empty list, which would yield NaN.
        if (checkIns.isEmpty()) {
            return "Ainda não há registros suficientes para preparar a sessão."
        }
        // Uses the first seven entries as given, so the caller's list order decides which count as
        // recent.
        val recent = checkIns.take(7)
        val mood = recent.map { it.mood }.average()
        val anxiety = recent.map { it.anxiety }.average()
        val energy = recent.map { it.energy }.average()
        // Blank notes are skipped before the limit of three is applied.
        val notes = recent.mapNotNull { it.note.takeIf { n -> n.isNotBlank() } }.take(3)
        return buildString {
            append("Resumo dos últimos ${recent.size} registros:\n\n")
            append("• Humor médio: ${"%.1f".format(mood)}/10\n")
            append("• Ansiedade média: ${"%.1f".format(anxiety)}/10\n")
            append("• Energia média: ${"%.1f".format(energy)}/10\n")
            if (notes.isNotEmpty()) {
                append("\nAssuntos registrados recentemente:\n")
                // Each note is cut to 120 characters.
                notes.forEach { append("• ${it.take(120)}\n") }
            }
            append("\nSugestão para a sessão: escolha um acontecimento importante, um padrão que percebeu e uma mudança que gostaria de tentar até o próximo encontro.")
        }
    }
}
