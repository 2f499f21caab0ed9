/*
 * Gives the finance screen a refresh entry point that passes every state holder, unchanged and in
 * the same order, to reloadFinance and returns whatever that call returns.
 */
package br.com.pelbevel.app

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Does nothing else, so any change to reloadFinance's parameter list has to be matched here.
 */
internal suspend fun refreshFinance(
    vm: ConsistenciaViewModel,
    context: Context,
    accountId: String,
    loading: MutableState<Boolean>,
    period: MutableState<FinancePeriod>,
    reloadGeneration: MutableState<Int>,
    snapshot: MutableState<ProfessionalFinanceSnapshot?>,
    periodTime: MutableState<Long>,
    selectedMethods: MutableState<Set<String>>,
    pixKey: MutableState<String>,
    transferBank: MutableState<String>,
    transferAgency: MutableState<String>,
    transferAccount: MutableState<String>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>
) = reloadFinance(
    vm,
    context,
    accountId,
    loading,
    period,
    reloadGeneration,
    snapshot,
    periodTime,
    selectedMethods,
    pixKey,
    transferBank,
    transferAgency,
    transferAccount,
    message,
    messageIsError
)
