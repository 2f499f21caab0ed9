package br.com.pelbevel.app

/**
 * File-private, so only declarations in this same file can use it.
 */
private enum class FinanceMetricTone {
    PRIMARY,
    POSITIVE,
    ATTENTION,
    EXPENSE,
    NEUTRAL
}
