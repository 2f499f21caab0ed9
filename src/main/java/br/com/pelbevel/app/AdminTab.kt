/*
 * Lists the admin tabs, each with a Portuguese display label.
 */
package br.com.pelbevel.app

enum class AdminTab(val label: String) {
    OVERVIEW("Visão"),
    USERS("Usuários"),
    ACTIVITY("Atividade"),
    FEEDBACK("Feedback"),
    SYSTEM("Sistema")
}
