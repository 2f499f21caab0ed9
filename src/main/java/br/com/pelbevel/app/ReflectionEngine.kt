/*
 * Picks one fixed Portuguese reflection prompt for a check-in from its scores, note and earlier
 * check-ins. A crisis term in the note returns a help message first; otherwise the first matching
 * rule in the when order wins.
 */
package br.com.pelbevel.app

import java.util.Locale

object ReflectionEngine {
    /**
     * Matched as substrings of the lowercased note, so accented and unaccented spellings are both
     * listed.
     */
    private val crisisTerms = listOf(
        "quero morrer", "me matar", "suicidio", "suicídio", "tirar minha vida",
        "não quero viver", "nao quero viver", "me machucar", "me ferir"
    )

    fun createReflection(
        mood: Int,
        anxiety: Int,
        energy: Int,
        note: String,
        previous: List<CheckIn>
    ): String {
        val normalizedNote = note.lowercase(Locale.getDefault())
        if (crisisTerms.any { normalizedNote.contains(it) }) {
            return "Parece que este registro pode envolver risco ou sofrimento intenso. Este app não substitui ajuda imediata. Procure uma pessoa de confiança e atendimento profissional agora. No Brasil, CVV 188; SAMU 192; em risco imediato, 190."
        }

        // Averages anxiety over the first seven previous entries; an empty list gives NaN, which
        // becomes null so the first rule is skipped. With recent 5, 6, 7 (average 6), anxiety 8
        // exceeds 7 and takes the first branch.
        val recentAnxiety = previous.take(7).map { it.anxiety }.average().takeIf { !it.isNaN() }
        return when {
            anxiety >= 8 && recentAnxiety != null && anxiety > recentAnxiety + 1 ->
                "Sua ansiedade está mais alta do que nos registros recentes. O que aconteceu hoje que pode ter contribuído para essa mudança?"
            anxiety >= 8 ->
                "Sua ansiedade está alta neste momento. Qual parte da situação parece estar mais sob seu controle agora?"
            mood <= 3 && energy <= 3 ->
                "Humor e energia estão baixos hoje. Em vez de tentar resolver tudo, qual seria uma ação pequena e possível para cuidar de você nas próximas horas?"
            energy >= 7 && mood >= 7 ->
                "Hoje você registrou bom humor e energia. O que ajudou a tornar este dia diferente e que vale a pena repetir?"
            note.isBlank() ->
                "Registro concluído. Se quiser aprofundar, tente nomear o principal acontecimento do dia e o que você sentiu diante dele."
            else ->
                "Obrigado pelo registro. Ao reler o que escreveu, qual pensamento ou situação parece ter influenciado mais seu estado emocional hoje?"
        }
    }
}
