/*
 * Chooses a fixed Portuguese reply to a chat message by finding keywords in its lowercased text. A
 * crisis-term match takes precedence over every other check and returns a message with emergency
 * contacts. Otherwise, the first topic whose keywords appear selects the reply, and goals and
 * check-ins only change the goal and anxiety replies. The object keeps no state, so each call is
 * independent.
 */
package br.com.pelbevel.app

import java.util.Locale

object SupportChatEngine {
    /**
     * Matched as plain substrings, so accented and unaccented spellings are both listed, and a
     * phrase inside longer text still matches.
     */
    private val crisisTerms = listOf("quero morrer", "me matar", "suicidio", "suicídio", "tirar minha vida", "não quero viver", "nao quero viver", "me machucar", "me ferir")

    fun reply(message: String, checkIns: List<CheckIn>, goals: List<Goal>): String {
        // Lowercased with the device's default locale; all keywords below are lowercase, so
        // matching ignores the message's case.
        val normalized = message.lowercase(Locale.getDefault())
        if (crisisTerms.any(normalized::contains)) {
            return "O que você escreveu pode indicar sofrimento intenso ou risco. Este recurso não acompanha emergências em tempo real. Procure uma pessoa de confiança e atendimento profissional agora. No Brasil: CVV 188, SAMU 192 e, em risco imediato, 190."
        }

        // Averages the first seven check-ins in list order; an empty list averages to NaN, which
        // becomes null, giving the milder anxiety reply. For example, 8, 7, 6 averages to 7.0,
        // which reaches the elevated reply.
        val averageAnxiety = checkIns.take(7).map { it.anxiety }.average().takeIf { !it.isNaN() }
        // Branches are tried in order, so a message mentioning both a goal and worry gets the goal
        // reply.
        return when {
            "meta" in normalized || "objetivo" in normalized -> if (goals.isEmpty()) {
                "Podemos transformar isso em uma meta pequena e observável. Qual resultado concreto você gostaria de perceber nesta semana?"
            } else {
                "Você já tem ${goals.count { !it.completed }} meta(s) em andamento. Qual delas parece mais importante hoje e qual seria o menor próximo passo possível?"
            }
            "ansios" in normalized || "preocup" in normalized -> if (averageAnxiety != null && averageAnxiety >= 7) {
                "Seus registros recentes também mostram ansiedade elevada. Sem tentar resolver tudo agora, qual parte da situação depende de uma ação sua e qual parte está fora do seu controle?"
            } else {
                "Vamos organizar essa preocupação. O que você teme que aconteça, o que realmente sabe até agora e qual seria uma ação pequena e segura para lidar com a situação?"
            }
            "sessão" in normalized || "sessao" in normalized || "terapia" in normalized -> "Para preparar sua sessão, tente separar em três pontos: o que aconteceu, como isso afetou você e o que gostaria de compreender ou mudar. Posso ajudar você a organizar esses três pontos."
            "decisão" in normalized || "decisao" in normalized -> "Podemos organizar a decisão sem decidir por você. Quais são as duas ou três opções reais, o principal ganho de cada uma e o principal custo de cada uma?"
            else -> "Posso ajudar a organizar isso como reflexão. Qual é o fato principal, qual pensamento apareceu e qual emoção ficou mais forte? A partir daí podemos procurar um próximo passo pequeno."
        }
    }
}
