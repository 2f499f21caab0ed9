/*
 * Records a new expense through FinanceGateway and, when that succeeds, clears the expense form,
 * closes its dialog and reloads the finance state. If the gateway call fails, the error goes to
 * the dialog's own message, the form is left as it is, and no reload happens. The screen-wide
 * success message is written only after the reload, and only if the reload left a snapshot.
 */
package br.com.pelbevel.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveExpense(
    context: Context,
    description: String,
    category: String,
    amountCents: Long,
    dateTime: Long,
    expenseDescription: MutableState<String>,
    expenseCategory: MutableState<String>,
    expenseValue: MutableState<String>,
    expenseDialogOpen: MutableState<Boolean>,
    vm: ConsistenciaViewModel,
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
    messageIsError: MutableState<Boolean>,
    expenseMessage: MutableState<String?>,
    expenseSaving: MutableState<Boolean>
) {
    // The finally block resets the saving flag on every exit, including the early return and any
    // exception thrown by the gateway or by the reload.
    try {
        val ok = FinanceGateway.addExpense(context, description, category, amountCents, dateTime)
        if (!ok) {
            expenseMessage.value = "Não foi possível registrar a despesa. Tente novamente."
            return
        }
        // The form fields are cleared and the dialog closed before the reload, so they reset even
        // if the reload then fails.
        expenseDescription.value = ""
        expenseCategory.value = ""
        expenseValue.value = ""
        expenseDialogOpen.value = false
        reloadFinance(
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
        // A null snapshot means the reload failed and already reported its own message.
        if (snapshot.value != null) {
            message.value = "Despesa registrada."
            messageIsError.value = false
        }
    } finally {
        expenseSaving.value = false
    }
}
