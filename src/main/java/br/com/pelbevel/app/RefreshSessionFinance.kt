/*
 * Reloads one appointment's finance record into the given states by passing every argument
 * unchanged to reloadSessionFinance.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun refreshSessionFinance(
    context: Context,
    loading: MutableState<Boolean>,
    appointmentId: String,
    record: MutableState<FinanceRecord?>,
    selectedStatus: MutableState<FinancePaymentStatus>,
    partialValue: MutableState<String>,
) {
    reloadSessionFinance(context, loading, appointmentId, record, selectedStatus, partialValue)
}
