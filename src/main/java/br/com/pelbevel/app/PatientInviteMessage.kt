/*
 * Builds the invite text a professional shares with a patient. compose throws
 * IllegalArgumentException through require for any link that isSecureInviteLink does not fully
 * match. It then cleans the free-text inputs, uses defaults for blank ones and joins five
 * paragraphs with blank lines.
 */
package br.com.pelbevel.app

object PatientInviteMessage {
    const val DEFAULT_OPENING =
        "Estou utilizando o Consistência para complementar nosso acompanhamento. " +
            "Quero convidar você a conhecer o aplicativo e se conectar comigo."

    fun isSecureInviteLink(link: String): Boolean =
        Regex("""https://consistenciapsi\.com/convite/[A-Za-z0-9_-]{32,128}""").matches(link)

    fun compose(
        professionalName: String,
        professionalCrp: String?,
        patientName: String,
        opening: String,
        inviteLink: String
    ): String {
        require(isSecureInviteLink(inviteLink)) { "O link de convite não é válido." }
        // Each run of whitespace becomes one space, so "Ana\n  Silva" turns into "Ana Silva" on
        // one line, capped at 120 characters.
        fun singleLine(value: String) = value.replace(Regex("\\s+"), " ").trim().take(120)
        val safePatient = singleLine(patientName)
        val safeProfessional = singleLine(professionalName).ifBlank { "Seu profissional de psicologia" }
        // Removing a leading "CRP " keeps the signature from reading "CRP CRP 12345".
        val safeCrp = singleLine(professionalCrp.orEmpty()).removePrefix("CRP ")
        val safeOpening = opening.trim().take(600).ifBlank { DEFAULT_OPENING }
        return listOf(
            if (safePatient.isBlank()) "Olá!" else "Olá, $safePatient!",
            safeOpening,
            "Abra seu convite para criar sua conta ou entrar e confirmar o vínculo comigo:\n$inviteLink",
            "Você escolhe quais informações deseja compartilhar comigo.",
            buildString {
                append(safeProfessional)
                if (safeCrp.isBlank()) append("\nPsicologia") else append("\nPsicologia • CRP $safeCrp")
            }
        ).joinToString("\n\n")
    }
}
