/*
 * Supplies fixed composable lambdas for a finance screen: labels for retry, register-receipt and
 * refresh actions, and an empty-state block for a movements list. The empty-state content is
 * defined once. The lazy-list item reuses it by reading the property when composed and wrapping it
 * in a rounded surface. Only the receipt label pairs an icon with its text.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object FinancePanoramaContent {
  /**
   * The RowScope receiver lets these lambdas be passed wherever row-scoped content is expected.
   */
  internal val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
  Text(text = "Tentar novamente")
}


  internal val registerReceiptButtonContent: @Composable RowScope.() -> Unit = @Composable {
  // Passes the ambient LocalContentColor, the same color the Text below inherits by default, so
  // the icon and label match whatever container composes them.
  FinancePanoramaIcon(R.drawable.finance_received, LocalContentColor.current)
  Spacer(modifier = Modifier.width(8.dp))
  Text(text = "Registrar recebimento")
}


  internal val emptyMovementsContent: @Composable () -> Unit = @Composable {
  Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // A null contentDescription marks the illustration as decorative. Fit keeps its aspect ratio
    // inside the 140dp height.
    Image(painter = painterResource(R.drawable.finance_empty_notebook), contentDescription = null, modifier = Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Fit)
    Text(text = "Ainda não há registros neste filtro.", fontWeight = FontWeight.SemiBold)
    // Smaller type and onSurfaceVariant make this read as a secondary hint under the bold heading.
    Text(text = "Registre recebimentos e despesas para acompanhar seu consultório.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}


  internal val emptyMovementsItem: @Composable LazyItemScope.() -> Unit = @Composable {
  // Passes the shared content lambda directly as the Surface content, adding only 22dp rounded
  // corners and the surface color.
  Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface, content = FinancePanoramaContent.emptyMovementsContent)
}


  internal val refreshFinanceButtonContent: @Composable RowScope.() -> Unit = @Composable {
  Text(text = "Atualizar Financeiro")
}

}
