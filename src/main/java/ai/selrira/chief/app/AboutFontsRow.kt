package ai.selrira.chief.app

import ai.selrira.chief.theme.ManageRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AboutFontsRow(licences: () -> Unit) {
    // Tapping anywhere on the row calls licences. The icon's "Open" description is the only spoken
    // hint.
    ManageRow(
        label = "Fonts",
        supporting = "Source Serif 4, Inter, JetBrains Mono · SIL OFL",
        trailing = {
            Icon(
                imageVector = ChiefIcons.ExternalLink,
                contentDescription = "Open",
                modifier = Modifier.size(18.dp),
            )
        },
        onChange = licences,
    )
}
