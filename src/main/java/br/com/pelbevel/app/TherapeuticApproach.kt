/*
 * Fixed list of therapeutic approaches, each with a Portuguese display label.
 */
package br.com.pelbevel.app

enum class TherapeuticApproach(val label: String) {
    CBT("TCC"),
    ACT("ACT"),
    SCHEMA("Terapia do Esquema"),
    HUMANISTIC("Humanista"),
    SYSTEMIC("Sistêmica"),
    OTHER("Outra")
}
