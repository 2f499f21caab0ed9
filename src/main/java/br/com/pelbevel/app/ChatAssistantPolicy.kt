package br.com.pelbevel.app

import java.util.Locale

/**
 * Keeps a remote assistant reply inside the assistant's scope: help to reflect and organise, never
 * a diagnosis or advice on medication, and no longer than a chat message. A reply outside that
 * scope gives way to the local answer built from the same goals and check-ins.
 */
object ChatAssistantPolicy {
    private const val MAX_REPLY_LENGTH = 1500
    private val outOfScopeTerms = listOf("diagnóstico", "diagnostico", "medicamento", "medicação", "medicacao", "remédio", "remedio", "dosagem")

    fun enforce(reply: String, goals: List<Goal>, checkIns: List<CheckIn>): String {
        val clean = reply.trim()
        val normalized = clean.lowercase(Locale.getDefault())
        if (outOfScopeTerms.any(normalized::contains)) return SupportChatEngine.reply("", checkIns, goals)
        return clean.take(MAX_REPLY_LENGTH)
    }
}
