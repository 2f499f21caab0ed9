/*
 * Shared Compose building blocks for tabbed screens. TabScaffold draws a bottom NavigationBar from
 * a list the caller supplies and hands each tap back through onSelect, holding no state of its
 * own. TabColumn lays out one tab's body as a padded, scrolling column under a headline, and
 * GreetingText shows the signed-in user's greeting.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A tab's scrolling column with its title. */
@Composable
internal fun TabColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding in the chain, so the 20 dp inset belongs to the scrolled
    // content and scrolls with it; fillMaxSize gives the scroll a bounded height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title is the first child, so it scrolls away with the content and takes the same 12
        // dp spacing as the caller's items.
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

@Composable
internal fun GreetingText(user: LocalUser) {
    // The UI tests wait for this greeting as their sign-in check, so rewording it breaks them.
    Text("Olá, ${user.name}.")
}

/** An area with a bottom bar of [tabs]; [content] shows the selected one. */
@Composable
internal fun <T> TabScaffold(
    tabs: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    icon: (T) -> ImageVector,
    content: @Composable () -> Unit,
) {
    // The Scaffold's inner padding goes to the Box so the content is not drawn under the bottom
    // bar.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Selection is decided by ==, and the caller owns selected, so the highlight only
                // moves once the caller passes the new value back after onSelect.
                tabs.forEach { item ->
                    NavigationBarItem(
                        selected = selected == item,
                        onClick = { onSelect(item) },
                        icon = { Icon(icon(item), contentDescription = null) },
                        label = { Text(label(item)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) { content() }
    }
}
