/*
 * Renders the folders that this phone's own Chief reports inside its key row, with a switch on
 * each folder to leave it out. KeyFoldersSection decides whether anything shows and whether
 * switching is allowed. It then hands each folder to FolderRow along with one shared timestamp and
 * either a toggle callback or null. The switch only displays folder.on as given: flipping it
 * launches model.setFolder on the caller's scope and changes nothing locally.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyFolder
import ai.selrira.chief.client.places.KeyLocal
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The folders inside one Chief's row. Shown only for this phone's own Chief
 * when it reports any folders. The toggle is offered only when that Chief
 * honours exclusions and no other change is in flight.
 */
@Composable
fun KeyFoldersSection(
    model: KeysModel,
    row: KeyRow,
    scope: CoroutineScope,
) {
    // Rows without local data render nothing at all, not even the section label.
    val local = row.local ?: return
    if (!local.mine || local.folders.isEmpty()) return

    val colors = Chief.colors
    // Fallback wording used in both notes below when the row reports no machine name.
    val machine = row.machine ?: "your machine"
    // Taken once so that every FolderRow in the list measures its detail against the same instant.
    val now = rightNow()

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        ManageSectionLabel("Its folders", local.folders.size)

        ManageList(local.folders) { folder ->
            val toggle = if (local.honours && model.working == null) {
                // Keyed on all four inputs, so a new callback is built when the scope, model, row
                // or folder changes, and is reused across other recompositions.
                remember(scope, model, row, folder) {
                    { include: Boolean ->
                        scope.launch { model.setFolder(row, folder, include) }
                        // Without this line, the lambda would return the Job from launch and would
                        // not fit FolderRow's (Boolean) -> Unit parameter.
                        Unit
                    }
                }
            } else {
                null
            }
            FolderRow(
                row = row,
                local = local,
                folder = folder,
                now = now,
                onToggle = toggle,
            )
        }

        if (!local.honours) {
            ChiefText(
                "Chief on $machine needs an update before you can leave a folder out.",
                ChiefType.small,
                colors.textSecondary,
            )
        }
        ChiefText(
            "Chief on $machine finds these itself. An excluded folder is never read; " +
                "only its path and who excluded it leave the machine.",
            ChiefType.small,
            colors.textMuted,
        )
    }
}

@Composable
fun FolderRow(
    row: KeyRow,
    local: KeyLocal,
    folder: KeyFolder,
    now: Instant,
    onToggle: ((Boolean) -> Unit)?,
) {
    val colors = Chief.colors
    val words = FolderWords
    // Computed once and used for both the visible second line and the spoken description.
    val detail = words.line(row, local, folder, now)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "${folder.path}, $detail" },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(
                words.shown(folder.path),
                ChiefType.mono.at(13f),
                // An excluded folder is muted.
                if (folder.on) colors.text else colors.textMuted,
                maxLines = 2,
            )
            ChiefText(detail, ChiefType.small, colors.textSecondary)
        }

        // Without a callback, the row is read-only and shows no control.
        if (onToggle != null) {
            Switch(
                checked = folder.on,
                onCheckedChange = onToggle,
                modifier = Modifier.semantics {
                    // Describes what flipping does, not the current state: an included folder
                    // offers exclusion, and an excluded one offers reading again.
                    contentDescription =
                        if (folder.on) "Exclude it: Chief never reads it" else "Read it again"
                    stateDescription = if (folder.on) "On" else "Off"
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colors.onAccent,
                    checkedTrackColor = colors.accent,
                ),
            )
        }
    }
}
