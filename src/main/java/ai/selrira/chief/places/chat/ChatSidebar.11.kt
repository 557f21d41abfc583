package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryRows
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.input.ImeAction

// Sheet for naming a group: saving closes the sheet and hands back the trimmed name.
@Composable
fun GroupNameSheet(
    title: String,
    actTitle: String,
    startingName: String,
    close: () -> Unit,
    onName: (String) -> Unit,
) {
    pre(title.isNotEmpty() && actTitle.isNotEmpty()) { "a sheet says what it does" }
    val colors = Chief.colors
    // Seeded once from startingName; a later startingName doesn't reset what was typed.
    var name by remember { mutableStateOf(startingName) }
    val trimmed = name.trim()
    val fits = DirectoryRows.groupName(name)
    // Keyed on every value it reads, so Done and the button always act on the current text.
    // Nothing happens while fits is false, so Done can't save what the disabled button refuses.
    // Closes first, then hands back the trimmed name.
    val save = remember(fits, close, onName, trimmed) {
        {
            if (fits) {
                close()
                onName(trimmed)
            }
        }
    }

    // Dismissing only closes; onName isn't called.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = Tokens.Space.s6)
                .padding(bottom = Tokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            ChiefText(
                title,
                ChiefType.title,
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            ChiefText("Name", ChiefType.uiStrong.at(14f), color = colors.text)
            ChiefField(
                value = name,
                onValueChange = { name = it.take(80) },
                placeholder = "Name",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { save() }),
                label = "Name",
            )
            // Counts the trimmed text, so "  abc  " is 3 characters.
            if (trimmed.length > 40) {
                ChiefText(
                    "A group's name has at most 40 characters.",
                    ChiefType.small,
                    color = colors.danger,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.Top,
            ) {
                ChiefButton(onClick = { save() }, enabled = fits) {
                    ChiefText(actTitle, ChiefType.uiStrong, color = Chief.colors.text)
                }
                ChiefButton(
                    onClick = close,
                    kind = ButtonKind.QUIET,
                ) {
                    ChiefText("Cancel", ChiefType.uiStrong, color = Chief.colors.text)
                }
            }
        }
    }
}
