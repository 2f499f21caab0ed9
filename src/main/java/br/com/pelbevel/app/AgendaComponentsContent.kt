/*
 * Holds reusable composable lambdas for month navigation and for empty slots. The chevron icons
 * carry Portuguese content descriptions, so screen readers announce the previous- or next-month
 * action.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object AgendaComponentsContent {
  internal val previousMonthIcon: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Mês anterior")
}


  internal val nextMonthIcon: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Próximo mês")
}


  /**
   * Empty body: it emits no UI, so passing it fills a required slot with nothing.
   */
  internal val emptyDayDot: @Composable () -> Unit = @Composable {
}


  internal val emptyLegendDot: @Composable () -> Unit = @Composable {
}


  /**
   * Its ColumnScope receiver lets it fit a slot typed as column content. Like the dots above, it
   * draws nothing.
   */
  internal val noDetails: @Composable ColumnScope.() -> Unit = @Composable {
}

}
