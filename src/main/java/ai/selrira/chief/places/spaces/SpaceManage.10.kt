package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Invite form for one space: an email invite plus a searchable list of candidates who aren't
 * members yet.
 */
@Composable
fun InviteForm(spaces: SpacesModel, space: String, detail: SpaceDetail) {
    val colors = Chief.colors
    // These are not keyed on space, so typed email and search text carry over if the space changes
    // while this form stays on screen.
    var email by remember { mutableStateOf("") }
    var typed by remember { mutableStateOf("") }
    // Keyed on space, so candidates load again whenever the space changes; results are kept per
    // space in inviteCandidates.
    LaunchedEffect(space) { spaces.loadInviteCandidates(space) }
    // The field is cleared right after the request goes to the model, without waiting for its
    // result. The Go key and the button share this one action.
    val inviteByEmail = { spaces.inviteByEmail(space, email); email = "" }
    Column(Modifier.padding(top = Tokens.Space.s2), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("Invite to ${detail.name}", style = ChiefType.uiStrong.at(14f), color = colors.text)
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
            ChiefField(email, { email = it }, label = "Their email", modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email, imeAction = ImeAction.Go), keyboardActions = KeyboardActions(onGo = { inviteByEmail() }), textStyle = ChiefType.body.at(14.5f))
            // Enabled only once the email looks sendable and no other action is running.
            ChiefButton(onClick = { inviteByEmail() }, kind = ButtonKind.SECONDARY, compact = true, enabled = email.contains("@") && !spaces.acting) { ButtonText("Invite") }
        }
        // Candidates who are already members of the space are left out.
        val members = detail.members.map { it.id }.toSet()
        // A space whose candidates haven't loaded counts as empty, which hides the whole People
        // section below.
        val eligible = (spaces.inviteCandidates[space] ?: emptyList()).filter { it.id !in members }
        if (eligible.isNotEmpty()) {
            Eyebrow("People on Chief", Modifier.padding(top = Tokens.Space.s1))
            // With the search box empty every eligible candidate is listed, since every string
            // contains the empty string.
            ChiefField(typed, { typed = it }, label = "Find people")
            // Matches the search text against the name and every organization, ignoring case.
            val shown = eligible.filter { c -> (listOf(c.name) + c.organizations).any { it.contains(typed, ignoreCase = true) } }
            shown.forEach { c ->
                // Add vs Invite comes only from the server's mayAddDirectly; an absent value means Invite.
                val action = if (c.mayAddDirectly == true) "Add" else "Invite"
                Row(Modifier.heightIn(min = 36.dp), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                    PersonAvatar(c.name, c.picture, size = Tokens.Size.avatarSmall)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        ChiefText(c.name, style = ChiefType.ui.at(14f), color = colors.text, maxLines = 1)
                        if (c.organizations.isNotEmpty()) ChiefText(c.organizations.joinToString(" · "), style = ChiefType.small, color = colors.textMuted, maxLines = 1)
                    }
                    // The spoken label joins the verb and the name, such as "Invite" followed by
                    // the name, so screen readers can tell rows apart.
                    ChiefButton(onClick = { spaces.inviteByPick(space, c) }, kind = ButtonKind.QUIET, compact = true, enabled = !spaces.acting, modifier = Modifier.semantics { contentDescription = "$action ${c.name}" }) { ButtonText(action) }
                }
            }
        }
        ChiefText("They'll see ${detail.name}'s history and discussions, never your other chats.", style = ChiefType.small.at(13f), color = colors.textMuted)
    }
}
