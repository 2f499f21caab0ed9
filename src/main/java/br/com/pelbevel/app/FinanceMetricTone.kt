package br.com.pelbevel.app

/**
 * The tone of a finance metric card, which picks its colours.
 */
internal enum class FinanceMetricTone {
    PRIMARY,
    POSITIVE,
    ATTENTION,
    EXPENSE,
    NEUTRAL
}
