package br.com.pelbevel.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Each val holds one lambda instance, so every reference to it gets the same object.
 */
object `ComposableSingletons$AgendaComponentsKt` {
  internal val `lambda$-1830927907`: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Mês anterior")
}


  internal val `lambda$148346324`: @Composable () -> Unit = @Composable {
  Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Próximo mês")
}


  /**
   * Empty content that draws nothing wherever it is passed.
   */
  internal val `lambda$1286676978`: @Composable () -> Unit = @Composable {
}


  internal val `lambda$-1533463814`: @Composable () -> Unit = @Composable {
}


  /**
   * Empty ColumnScope content, so the column gets no children.
   */
  internal val `lambda$-536516789`: @Composable ColumnScope.() -> Unit = @Composable {
}

}
