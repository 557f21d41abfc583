/*
 * Renders a settings row that shows the current server's host, with a "Change" label and a chevron
 * on the right. Tapping anywhere on the row runs chooseServer.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
internal fun AboutServerRow(model: ChiefAppModel, chooseServer: () -> Unit, colors: Palette) {
    // The subtitle reads model.server.host each time this row composes.
    ManageRow(
        title = "Server",
        subtitle = model.server.host,
        trailing = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // maxLines = 1 keeps the label on a single line beside the chevron.
                ChiefText("Change", ChiefType.ui, colors.textSecondary, maxLines = 1)
                ManageChevron()
            }
        },
        onClick = chooseServer,
    )
}
