/*
 * Renders one row of a lazy list by index. It reads the record at that position and wraps it,
 * together with the caller's states, in a click handler. It shows the record as a button whose
 * label comes from recordActionContent, and every row writes to the same shared state objects.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row content of the finance record list: one full-width button per record.
internal class FinanceRecordItemContent(
    val items: List<FinanceRecord>,
    val receiptPickerOpen: MutableState<Boolean>,
    val recordToEdit: MutableState<FinanceRecord?>,
    val recordStatus: MutableState<FinancePaymentStatus>,
    val partialAmount: MutableState<String>,
    val recordMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must match this list.
        val item = items[index]
        // Keyed only on the record, so recomposition reuses the same handler until the record at
        // this index changes.
        val onRecordClick = remember(item) {
            RecordActionClick(
                record = item,
                receiptPickerOpen = receiptPickerOpen,
                recordToEdit = recordToEdit,
                recordStatus = recordStatus,
                partialAmount = partialAmount,
                recordMessage = recordMessage,
            )
        }
        // The 48 dp minimum height keeps short labels at a usable tap size.
        OutlinedButton(
            onClick = onRecordClick,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            content = recordActionContent(item),
        )
    }
}
