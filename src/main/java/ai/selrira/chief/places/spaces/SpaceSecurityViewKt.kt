package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityRow
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

val ASKS_EACH_TIME_ROWS = setOf("start_work", "send", "spend_delete_access")

// One security setting: its label and words, its switch or status, and any ask, progress
// or earlier change shown under it.
@Composable
fun SettingRow(model: SpacesModel, space: String, row: SecurityRow) {
    val C = Chief.colors
    val security = model.security
    val openPlace = LocalOpenPlace.current
    // An ask counts only when both its space and its row id match, so an open ask for the same row
    // id in another space is ignored here.
    val ask = security.rowAsk.let { it?.takeIf { a -> a.space == space && a.rowId == row.id } }
    val changing = security.busyRow == row.id
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = Space.s4, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ChiefText(
                    row.label,
                    ChiefType.uiStrong.at(14.5f),
                    C.text,
                )
                RowWords(row.words) { openPlace(CHIEF_HELP_PLACEMENT) }
            }
            when {
                row.on != null && row.editable -> {
                    // While an ask is open, the switch shows the value being asked for, not the
                    // current one.
                    val checked = ask?.to ?: row.on
                    // The switch stays usable during another action only if this row holds the
                    // open ask.
                    Switch(
                        checked,
                        onCheckedChange = { v -> security.onAsk(space, row.id, v) },
                        modifier = Modifier.semantics {
                            contentDescription = row.label
                        },
                        enabled = !security.acting || ask != null,
                        colors = SwitchDefaults.colors(checkedTrackColor = C.accent),
                    )
                }
                // The branch order matters. Editable rows with a value take the first branch. Off
                // rows in ASKS_EACH_TIME_ROWS get a disabled switch instead of text. A row in that
                // set that is on falls through to the text branch.
                row.on == false && row.id in ASKS_EACH_TIME_ROWS -> {
                    Switch(
                        checked = false,
                        onCheckedChange = null,
                        modifier = Modifier.semantics {
                            contentDescription = "Off for now: ${row.label}. " +
                                "How much Chief asks on its own isn't here yet."
                        },
                        enabled = false,
                    )
                }
                // The pill is used only when the row has no on/off value. "Asks first" gets the
                // waiting tone.
                row.on == null && row.value.isNotEmpty() ->
                    StatePill(
                        row.value,
                        if (row.value == "Asks first") PillTone.WAITING else PillTone.PLAIN,
                    )
                // This catches non-editable rows that have a value. A row with an empty value
                // shows nothing on the right.
                row.value.isNotEmpty() -> ChiefText(
                    row.value,
                    ChiefType.small.at(13f),
                    C.textMuted,
                    Modifier.padding(top = 3.dp),
                )
            }
        }
        val laterLabel = row.laterLabel
        // The later link is hidden while an ask is open or a change is running, so only one action
        // is offered at a time.
        if (laterLabel != null && ask == null && !changing) {
            Box(
                Modifier.heightIn(min = Size.target)
                    .clickable(enabled = !security.acting, role = Role.Button) { security.onLater(space, row) },
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(laterLabel, ChiefType.uiStrong.at(13f), C.accentText)
            }
        }
        if (changing) ChatProgress("Changing it…")
        if (ask != null) AskInRow(security, ask.to, ask.words)
        row.was?.let { was ->
            if (ask == null && !changing) FlowRow2 {
                ChiefText(
                    was,
                    ChiefType.small.at(13f),
                    C.warning,
                )
                // Put back is offered only on editable rows that have a value to return to.
                if (row.editable && row.backTo != null) {
                    Box(
                        Modifier.heightIn(min = Size.target)
                            .clickable(enabled = !security.acting, role = Role.Button) {
                                // The put-back runs in the model's scope rather than inside the
                                // click handler.
                                model.scope.launch {
                                    security.onPutBack(space, row)
                                }
                            }
                            .semantics {
                                contentDescription = "Put back: ${row.label}"
                            },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        ChiefText(
                            "Put back",
                            ChiefType.uiStrong.at(13f),
                            C.accentText,
                        )
                    }
                }
            }
        }
    }
}
