package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.SheetPrimary
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

// Save action of the name sheet: reads the typed name, closes the sheet, then saves.
fun nameSaved(
    dismiss: () -> Unit,
    model: SpacesModel,
    name: MutableState<String>,
    spaceId: String,
) {
    // The name is read before the sheet closes, and the save works from this copy rather than from
    // the field state.
    val typed = nameText(name)
    dismiss()
    // The save is launched on the model's scope, since the sheet has already been dismissed at
    // this point.
    model.scope.launch { saveSpaceName(model, spaceId, typed) }
}

// ── About ──────────────────────────────────────────────────────────────────────────
@Composable
fun AboutSheet(
    model: SpacesModel,
    spaceId: String,
    detail: SpaceDetail,
    dismiss: () -> Unit,
) {
    // A null about starts the field empty. Keyed by spaceId, so edits survive recomposition until
    // the space changes.
    val text = remember(spaceId) { mutableStateOf(detail.about ?: "") }
    val save = {
        val typed = aboutText(text)
        dismiss()
        model.scope.launch { saveAbout(model, typed, spaceId) }
        Unit
    }
    ChiefSheet(
        title = "What it's for",
        subtitle = "Everyone's agents read this",
        primary = SheetPrimary("Save", onClick = save),
        onDismiss = dismiss,
    ) {
        ChiefField(
            value = aboutText(text),
            onValueChange = { setAboutText(text, it) },
            placeholder = "Ship Chief: the web, the apps and the racks",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Tokens.Space.S5),
            textStyle = ChiefType.body.at(15f),
        )
    }
}

// ── Tags ───────────────────────────────────────────────────────────────────────────
@Composable
fun TagsSheet(
    model: SpacesModel,
    spaceId: String,
    detail: SpaceDetail,
    dismiss: () -> Unit,
) {
    val colors = Chief.colors
    // Keyed by spaceId, so a different space reseeds the field, but a refreshed detail for the
    // same space keeps what was typed. For example, tags ["launch", "clients"] become "launch,
    // clients".
    val tags = remember(spaceId) { mutableStateOf(detail.tags.joinToString(", ")) }
    val yourTags = remember(spaceId) {
        mutableStateOf(detail.yourTags.joinToString(", "))
    }
    // When a field is hidden, its state still holds the unedited joined tags, so saveTags receives
    // the current values for that field.
    ChiefSheet(
        title = "Tags",
        subtitle = detail.name,
        primary = SheetPrimary("Save", onClick = {
            val space = tagsText(tags)
            val yours = yourTagsText(yourTags)
            dismiss()
            model.scope.launch { saveTags(detail, space, model, spaceId, yours) }
            Unit
        }),
        onDismiss = dismiss,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = Tokens.Space.S5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        ) {
            // Only users who may set space tags get an editor. Others see a read-only line, or
            // nothing when there are no tags.
            if (detail.maySetSpaceTags) {
                SpaceTwoTone(
                    "Tags ",
                    "everyone in ${detail.name} sees these",
                    ChiefType.uiStrong.at(14f),
                )
                ChiefField(
                    value = tagsText(tags),
                    onValueChange = { setTagsText(tags, it) },
                    placeholder = "launch, clients",
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = ChiefType.body.at(15f),
                )
            } else if (detail.tags.isNotEmpty()) {
                // Space tags shown read-only to those who may not set them.
                ChiefText(
                    "Tags: ${detail.tags.joinToString(", ")}",
                    ChiefType.small,
                    colors.textSecondary,
                )
            }
            // Personal tags are offered only to members of the space.
            if (detail.inSpace) {
                SpaceTwoTone("Your tags ", "only you see these", ChiefType.uiStrong.at(14f))
                ChiefField(
                    value = yourTagsText(yourTags),
                    onValueChange = { setYourTagsText(yourTags, it) },
                    placeholder = "follow up",
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = ChiefType.body.at(15f),
                )
            }
        }
    }
}

// ── Discussions ────────────────────────────────────────────────────────────────────
fun spaceChosen(dismiss: () -> Unit, onOpen: (BoardScope) -> Unit, spaceId: String) {
    dismiss()
    onOpen(BoardScope.Space(spaceId))
}

fun projectsChosen(onNavigate: (ManageSheet) -> Unit) {
    onNavigate(ManageSheet.Projects)
}

// Closes the sheet first, then runs the follow-up.
fun dismissThen(dismiss: () -> Unit, onDone: () -> Unit) {
    dismiss()
    onDone()
}

// ── Share ──────────────────────────────────────────────────────────────────────────
fun shareChangeSelected(model: SpacesModel, spaceId: String, change: SpacesModel.ShareChange) {
    // The sheet is not dismissed here, so it stays open while the change saves.
    model.scope.launch { saveShareChange(model, spaceId, change) }
}
