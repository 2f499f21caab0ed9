/*
 * Reporting periods offered by the finance panorama, with wire codes and pt-BR labels.
 */
package br.com.pelbevel.app

enum class FinancePeriod(val wire: String, val label: String) {
    CURRENT_MONTH("CURRENT_MONTH", "Mês atual"),
    PREVIOUS_MONTH("PREVIOUS_MONTH", "Mês anterior"),
    LAST_3_MONTHS("LAST_3_MONTHS", "3 meses"),
    YEAR("YEAR", "Ano")
}
