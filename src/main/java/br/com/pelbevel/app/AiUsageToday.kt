/*
 * Carries daily and monthly AI usage counts, limits, remaining quota, usage percent and a budget
 * status.
 */
package br.com.pelbevel.app

data class AiUsageToday(
    val day: String,
    val used: Int,
    val globalLimit: Int,
    val globalRemaining: Int,
    val perUserLimit: Int,
    val month: String,
    val monthlyUsed: Int,
    val monthlyLimit: Int,
    val monthlyRemaining: Int,
    val monthlyUsagePercent: Int,
    val budgetStatus: String
)
