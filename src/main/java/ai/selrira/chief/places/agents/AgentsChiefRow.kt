package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.YourChief
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The "Your Chief" row: its line, or its answers when it has no line, beside a status
 *  read from the status words. */
@Composable
internal fun AgentsChiefRow(chief: YourChief, open: () -> Unit) {
    // The note falls back to answers only when line is null, so an empty line still shows. The
    // menu's Open and a tap both run open.
    PageRow(
        title = "Your Chief",
        subtitle = chief.line ?: chief.answers,
        status = ChiefStatus.of(chief.status.words),
        leading = { HaloMark(14.dp) },
        menu = listOf(
            MenuAction(title = "Open") { open() },
        ),
        onClick = open,
    )
}
