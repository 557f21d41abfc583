/*
 * Builds the screens for choosing which repositories a collaboration space follows, and the sheet
 * for changing sharing settings, all from a CollaborationModel. setupLine picks the prompt from
 * the model's suggestions and whether they have been read. UnderWaySetup lists each suggestion
 * with a Follow button and can switch to ExactRepository for a typed ID. UnderWaySettings opens a
 * bottom sheet whose switches, Stop, follow and Restore actions pass suspend lambdas calling the
 * model with the api to the caller's perform. Typed text is held in state keyed to the model, and
 * controls are disabled while model.acting is true.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatSheetSection
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/**
 * Branch order matters: the single-suggestion case comes first, so single() never sees more than
 * one item. With two suggestions the plural question is returned. With none, the text depends on
 * suggestionsRead: true gives the follow hint, false gives the still-looking message.
 */
internal fun setupLine(model: CollaborationModel): String = when {
    model.suggestions.size == 1 ->
        "${UnderWayWords.suggestionAgent(model.suggestions.single().agentLabel)} is working in this repository. Should this space follow it?"
    model.suggestions.isNotEmpty() ->
        "Your agents are working in these repositories. Which should this space follow?"
    model.suggestionsRead -> "Follow a repository and the work in it shows here."
    else -> "Looking for the repositories your agents are in…"
}

@Composable
internal fun UnderWaySetup(
    model: CollaborationModel,
    modifier: Modifier,
    follow: (String) -> Unit,
) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    // Both values are remembered with model as the key, so a model that no longer equals the
    // previous one hides manual entry again and clears the typed ID.
    var showExact by remember(model) { mutableStateOf(false) }
    var repositoryId by remember(model) { mutableStateOf("") }
    Column(
        modifier = modifier.testTag("collaboration-setup"),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefText("See who's working on what, before you start", ChiefType.heading, colors.text, Modifier.semantics { heading() })
            // The text under the heading comes from setupLine, so it tracks how many suggestions
            // exist and whether they have been read.
            ChiefText(setupLine(model), ChiefType.small.at(15f), colors.textSecondary)
        }
        // Each suggestion gets its own card, and its Follow button sends that suggestion's repoId
        // to follow.
        model.suggestions.forEach { suggestion ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.accentSoft, shape)
                    .border(Tokens.Border.hairline, colors.accentLine, shape)
                    .padding(Tokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            ) {
                // Selectable so the repository ID can be copied.
                SelectionContainer {
                    ChiefText(
                        UnderWayWords.repository(suggestion.repoId),
                        ChiefType.mono.at(14f),
                        colors.text,
                    )
                }
                // Every Follow button shares model.acting, so all of them are disabled together
                // while an action runs.
                ChiefButton(
                    onClick = { follow(suggestion.repoId) },
                    fullWidth = true,
                    enabled = !model.acting,
                    modifier = Modifier.fillMaxWidth().testTag("collaboration-follow"),
                ) { ButtonText("Follow") }
            }
        }
        ChiefText(
            "This only decides which work shows here. Nobody gets new access to your code, your memory or your machines.",
            ChiefType.small.at(13f),
            colors.textMuted,
        )
        // Manual entry opens after the user taps the link below. It also opens by itself once
        // suggestions have been read and came back empty, so the user can still follow something.
        // For example, suggestionsRead true with zero suggestions shows the field straight away.
        if (showExact || (model.suggestionsRead && model.suggestions.isEmpty())) {
            ExactRepository(
                id = repositoryId,
                onIdChange = { repositoryId = it },
                enabled = !model.acting,
                onClick = { follow(repositoryId) },
            )
        } else {
            // heightIn keeps the link at least the standard target height. Tapping it only sets
            // showExact to true; it returns to false only when the remembered state resets on a
            // new model.
            Box(
                modifier = Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = { showExact = true })
                    .testTag("collaboration-different"),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Plain Text with an underlined style is used here so it reads as a link rather
                // than a button.
                Text(
                    "A different repository",
                    color = colors.accentText,
                    style = ChiefType.small.at(13f).text.copy(textDecoration = TextDecoration.Underline),
                )
            }
        }
    }
}

/**
 * Holds no state of its own: the caller owns id and receives each edit through onIdChange, so
 * UnderWaySetup and UnderWaySettings keep separate values.
 */
@Composable
internal fun ExactRepository(
    id: String,
    onIdChange: (String) -> Unit,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefField(
            value = id,
            onValueChange = onIdChange,
            placeholder = "Exact repository ID",
            modifier = Modifier.fillMaxWidth().testTag("collaboration-repository-id"),
        )
        // The button is enabled only for a non-empty ID of at most 1000 characters and when the
        // caller allows it. An empty string or a 1001-character ID leaves it disabled.
        ChiefButton(
            onClick = onClick,
            kind = ButtonKind.SECONDARY,
            true,
            enabled = enabled && id.isNotEmpty() && id.length <= 1000,
        ) { ChiefText("Follow this repository") }
    }
}

// --- Under way settings -------------------------------------------------

@Composable
internal fun UnderWaySwitch(
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    testTag: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = Chief.colors
    // A row with the title and detail on the left and the switch on the right.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3)
    ) {
        // weight(1f) lets the text column take all the leftover width, which keeps the switch at
        // the row's end however long the text is.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(title, ChiefType.ui, colors.text)
            ChiefText(detail, ChiefType.small.at(13f), colors.textSecondary)
        }
        // The switch raises onCheckedChange with the requested value, and the caller decides what
        // to do with it; checked is not changed here.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            modifier = Modifier.testTag(testTag),
            colors = SwitchDefaults.colors(checkedThumbColor = colors.onAccent, checkedTrackColor = colors.accent),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UnderWaySettings(
    model: CollaborationModel,
    api: ChiefApi,
    perform: (suspend () -> Unit) -> Unit,
    close: () -> Unit,
) {
    val colors = Chief.colors
    // Both text fields are remembered with model as the key, so a new model clears them.
    var exact by remember(model) { mutableStateOf("") }
    var context by remember(model) { mutableStateOf("") }
    // The followed-repositories and Restore sections appear only when the scope is a Space.
    val inSpace = model.scope is CollaborationScope.Space
    // close is used as the dismiss callback. skipPartiallyExpanded opens the sheet straight to
    // full height.
    ModalBottomSheet(close, rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = colors.surface) {
        // verticalScroll together with imePadding lets the lower fields scroll into view above the
        // keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s4)
                .padding(bottom = Tokens.Space.s6)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            ChiefText(
                "Sharing settings",
                ChiefType.heading.at(22f),
                colors.text,
                Modifier.semantics { heading() },
            )
            // The fleet switch appears only when model.enabled is non-null. Its detail text
            // follows the current value, not the value being requested.
            model.enabled?.let { enabled ->
                UnderWaySwitch(
                    title = "Share what my agents are working on with spaces I'm in",
                    detail = if (enabled) "On for all your agents." else "Off for all your agents.",
                    checked = enabled,
                    enabled = !model.acting,
                    testTag = "collaboration-fleet-toggle",
                ) { value -> perform { model.setEnabled(value, api) } }
            }
            // Likewise, the per-space switch is hidden while participation is null.
            model.participation?.let { participating ->
                UnderWaySwitch(
                    title = "Take part in this space",
                    detail = if (participating) "Your agents' work can show here." else "Your agents' work doesn't show here.",
                    checked = participating,
                    enabled = !model.acting,
                    testTag = "collaboration-space-toggle",
                ) { value -> perform { model.setParticipation(value, api) } }
            }
            ChiefText(
                "These are separate from your Chief's Listening, When asked and Off in a conversation.",
                ChiefType.small.at(13f),
                colors.textMuted,
            )
            if (inSpace) {
                ChatSheetSection("Repositories this space follows")
                // One row per followed repository. SelectionContainer lets the user copy the ID,
                // and the text takes the remaining width beside Stop.
                model.repositories.forEach { repositoryId ->
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    ) {
                        SelectionContainer(Modifier.weight(1f)) {
                            ChiefText(
                                UnderWayWords.repository(repositoryId),
                                ChiefType.mono.at(13f),
                                colors.text,
                            )
                        }
                        // Stop calls model.repository with true as the second argument; the follow
                        // path below passes false.
                        ChiefButton(
                            onClick = { perform { model.repository(repositoryId, true, api) } },
                            kind = ButtonKind.QUIET,
                            true,
                            enabled = !model.acting,
                        ) { ChiefText("Stop") }
                    }
                }
                // The handler copies exact into a local before clearing it. exact is a
                // state-backed property, so if perform ran the lambda after the field was reset,
                // the lambda would read an empty string instead of the ID.
                ExactRepository(
                    id = exact,
                    onIdChange = { exact = it },
                    enabled = !model.acting,
                    onClick = {
                        val repositoryId = exact
                        perform { model.repository(repositoryId, false, api) }
                        exact = ""
                    },
                )
                ChatSheetSection("Restore")
                ChiefText(
                    "Bring back work you stopped sharing here, by its exact work ID. Only the words and files you shared before return.",
                    ChiefType.small.at(13f),
                    colors.textSecondary,
                )
                // The work ID field keeps its text after a restore, unlike the follow field above.
                ChiefField(
                    value = context,
                    onValueChange = { context = it },
                    placeholder = "Work ID",
                    modifier = Modifier.fillMaxWidth().testTag("collaboration-restore-context"),
                )
                // Restore is enabled only when the text passes ChatApi.isUuid and no action is
                // running, so restore is never called with text that fails that check.
                ChiefButton(
                    onClick = { perform { model.restore(context, api) } },
                    kind = ButtonKind.SECONDARY,
                    true,
                    enabled = !model.acting && ChatApi.isUuid(context),
                ) { ChiefText("Restore") }
            }
            // The last action failure shows at the bottom of the sheet; a failure with a null
            // message shows the generic sentence instead.
            model.actionFailure?.let { failure ->
                ChiefText(failure.message ?: "That didn't work.", ChiefType.small, colors.danger)
            }
        }
    }
}
