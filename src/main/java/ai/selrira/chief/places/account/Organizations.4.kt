package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.OrgView
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch

/**
 * The name and mark card of an organization, with its save button. Saving is blocked while the
 * name is blank or an action is already in flight.
 */
@Composable
fun NameAndMark(model: OrgsModel, view: OrgView, mark: OrgMark?) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()

    // Keyed on the org and the values it was seeded from, so the drafts follow a new view.
    var name by rememberSaveable(view.id, view.name) { mutableStateOf(view.name) }
    // Each draft has its own key, so a new letter from the view resets only this draft and keeps
    // an edited name. With no mark, the draft starts empty.
    var letter by rememberSaveable(view.id, mark?.letter) { mutableStateOf(mark?.letter ?: "") }
    var color by rememberSaveable(view.id, mark?.color) { mutableStateOf(mark?.color ?: OrgsWords.COLORS.first()) }
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            "Name and mark",
            style = ChiefType.uiStrong,
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefField(
            value = name,
            onValueChange = { name = it },
            placeholder = "ZillaBreaks",
            label = "Name",
            modifier = Modifier.fillMaxWidth(),
        )
        // The name is passed along as well as the mark drafts, so mark fields can read the
        // current, unsaved name.
        MarkFields(
            letter = letter,
            color = color,
            name = name,
            setLetter = { letter = it },
            setColor = { color = it },
        )
        // The save call receives the drafts as typed. A blank letter or color is passed through as
        // it is rather than turned into a missing mark.
        ChiefButton(
            onClick = { scope.launch { runSaveOrgNameAndMark(model, view, name, markOf(letter, color, name)) } },
            kind = ButtonKind.SECONDARY,
            true,
            enabled = !(name.isBlank() || model.acting),
        ) { ChiefText("Save", ChiefType.uiStrong, Chief.colors.text) }
    }
}

/**
 * The create form: a name, an optional mark, the people to invite, and the one button that creates.
 * Blocked only by a blank name or an action already in flight.
 */
@Composable
fun NewOrgForm(model: OrgsModel, onCreate: (String, OrgMark?, String) -> Unit) {
    val colors = Chief.colors

    // These drafts have no keys, so they persist across recompositions and saved state until the
    // form leaves composition. Creating does not clear them here.
    var name by rememberSaveable { mutableStateOf("") }
    var letter by rememberSaveable { mutableStateOf("") }
    var color by rememberSaveable { mutableStateOf(OrgsWords.COLORS.first()) }
    var emails by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            "New organization",
            style = ChiefType.uiStrong,
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefText(
            "For a company or a team. Its keys, caps and spaces are shared by the people you add, " +
                "and you'll be its admin. Nothing switches: its spaces show up in your one sidebar, " +
                "marked with its letter.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )
        ChiefField(
            value = name,
            onValueChange = { name = it },
            placeholder = "ZillaBreaks",
            label = "Name",
            modifier = Modifier.fillMaxWidth(),
        )
        MarkFields(
            letter = letter,
            color = color,
            name = name,
            setLetter = { letter = it },
            setColor = { color = it },
        )
        // Empty is allowed because inviting can be done later. The text stays one comma-separated
        // string for onCreate to split.
        ChiefField(
            value = emails,
            onValueChange = { emails = it },
            placeholder = "Emails, separated by commas. You can do this later.",
            label = "Invite people",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // A blank letter drops the mark completely, so any color typed without a letter is
        // discarded. The name and emails go to onCreate exactly as typed, untrimmed and unsplit.
        ChiefButton(
            onClick = {
                // No letter means no mark.
                val newMark = if (letter.isBlank()) null else markOf(letter, color, name)
                onCreate(name, newMark, emails)
            },
            kind = ButtonKind.PRIMARY,
            true,
            enabled = !(name.isBlank() || model.acting),
        ) { ChiefText("Create organization", ChiefType.uiStrong, Chief.colors.bg) }
    }
}
