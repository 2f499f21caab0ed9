/*
 * Payment configuration whose fields all have defaults, so it can be built with no arguments.
 */
package br.com.pelbevel.app

data class FinanceSettings(
    val methods: List<String> = emptyList(),
    val pixKey: String = "",
    val transferBank: String = "",
    val transferAgency: String = "",
    val transferAccount: String = "",
    val updatedAt: Long = 0L,
)
