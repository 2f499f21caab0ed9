/*
 * Patient list filter choices, each carrying a Portuguese display label.
 */
package br.com.pelbevel.app

internal enum class ProfessionalPatientFilter(val label: String) {
    ALL("Todos"),
    SIGNALS("Sinais"),
    GOALS("Metas")
}
