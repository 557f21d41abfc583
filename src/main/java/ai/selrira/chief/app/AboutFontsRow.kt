/*
 * Renders a settings row naming the bundled fonts and their licence, with an external-link icon.
 * Tapping the row calls the supplied licences callback.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ManageRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.Lucide

@Composable
internal fun AboutFontsRow(licences: () -> Unit) {
    // The icon has no click handler of its own, so the row's onClick handles every tap, including
    // taps on the icon.
    ManageRow(
        title = "Fonts",
        subtitle = "Source Serif 4, Inter, JetBrains Mono · SIL OFL",
        trailing = {
            Icon(
                imageVector = Lucide.ExternalLink,
                contentDescription = "Open",
                modifier = Modifier.size(18.dp),
            )
        },
        onClick = licences,
    )
}
