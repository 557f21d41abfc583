/*
 * Renders the list of organizations and the page for one organization with Compose. Changes are
 * handed to suspend helpers (createOrgInvite, orgOneArchive, orgOneLeave, peopleChangeRole,
 * peopleRemove, addPersonSubmit, saveNameAndMark), each launched on a coroutine scope owned by the
 * composable that shows the control. On the list page, a create that returns an id forwards that
 * id to onOpen. The one-org page reads an OrgView and lays out its sections in a fixed order. Form
 * fields live in rememberSaveable state, are trimmed to a length cap as the user types, and
 * MarkFields is shared by the create form and the rename section.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.OrgView
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefButtonVariant
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.launch

/** The organizations page: the org rows, each opening its org, then the form that creates a new one. */
@Composable
fun OrganizationsPage(model: OrgsModel, onOpen: (String) -> Unit) {
    // The scope is cancelled when this page leaves composition, so a create still in flight at
    // that point is dropped and never navigates.
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
        // Each row's lambda captures its own org, so a tap always opens the id of the row that was
        // tapped.
        model.orgs.forEach { org -> OrgRow(org) { onOpen(org.id) } }
        NewOrgForm { name, mark, invite ->
            // Creating opens the new org's home.
            scope.launch {
                // A null id means no org was produced, and the page then stays on the list.
                val id = createOrgInvite(model, name, mark, invite)
                if (id != null) onOpen(id)
            }
        }
    }
}

/**
 * ONE org row — the title and the kind; the WHOLE row carries the navigate action and is
 * announced as "<title>, <kind>. Open".
 */
@Composable
private fun OrgRow(org: WorkOrg, onOpen: () -> Unit) {
    val colors = Chief.colors
    // Only the exact string "team" counts as a team. Any other kind, including an empty or unknown
    // one, is shown as personal.
    val kind = if (org.kind == "team") OrgsWords.KIND_TEAM else OrgsWords.KIND_PERSONAL
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .semantics { contentDescription = "${org.title}, $kind. Open" },
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(org.title, style = ChiefType.uiStrong, color = colors.text)
        ChiefText(kind, style = ChiefType.small, color = colors.textSecondary)
    }
}

/**
 * The create form: name, one mark letter, the colour, and the addresses to invite — then
 * "Create". The invite field is split into addresses by [OrgsWords.emails].
 */
@Composable
private fun NewOrgForm(onCreate: (String, OrgMark?, List<String>) -> Unit) {
    // Saveable state keeps half-typed values across configuration changes, such as a screen
    // rotation.
    val name = rememberSaveable { mutableStateOf("") }
    val letter = rememberSaveable { mutableStateOf("") }
    // The colour starts on the palette's first entry, so a mark colour is always chosen from the
    // palette.
    val color = rememberSaveable { mutableStateOf(OrgsWords.COLORS.first()) }
    val invite = rememberSaveable { mutableStateOf("") }

    // A name made only of spaces keeps the button disabled. The trim in onClick ensures the name
    // actually sent is never padded.
    val canCreate = name.value.isNotBlank()

    Column(
        Modifier.fillMaxWidth().padding(top = Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(
            OrgsWords.NEW_ORG_TITLE,
            style = ChiefType.uiStrong,
            color = Chief.colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefField(
            value = name.value,
            onValueChange = { name.value = it.take(80) },
            label = OrgsWords.NEW_ORG_NAME,
        )
        MarkFields(
            letter = letter.value,
            color = color.value,
            onLetter = { letter.value = it },
            onColor = { color.value = it },
        )
        ChiefField(
            value = invite.value,
            onValueChange = { invite.value = it.take(2000) },
            label = OrgsWords.NEW_ORG_INVITES,
            hint = OrgsWords.NEW_ORG_INVITES_HINT,
        )

        // The values are read into locals before the fields are cleared, because clearing first
        // would send an empty name and invite list. The colour is not reset, so the next org
        // starts with the last colour picked.
        ChiefButton(
            text = OrgsWords.CREATE_ACTION,
            onClick = {
                val trimmed = name.value.trim()
                val mark = markOf(letter.value, color.value, trimmed)
                val invites = OrgsWords.emails(invite.value)
                name.value = ""
                letter.value = ""
                invite.value = ""
                onCreate(trimmed, mark, invites)
            },
            enabled = canCreate,
        )
    }
}

/** The mark letter and the colour swatches of the palette. */
@Composable
private fun MarkFields(
    letter: String,
    color: String,
    onLetter: (String) -> Unit,
    onColor: (String) -> Unit,
) {
    // The create form and the rename section both use this column. It keeps no state of its own;
    // both the letter and the colour come from the caller.
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // ONE mark letter: only letters and digits are kept, at most one.
        ChiefField(
            value = letter,
            onValueChange = { typed -> onLetter(typed.filter { it.isLetterOrDigit() }.take(1)) },
            label = OrgsWords.NEW_ORG_LETTER,
        )
        // Each palette entry becomes a button labelled with the entry itself. The button matching
        // the current colour is drawn as Primary, and the rest as Secondary.
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            OrgsWords.COLORS.forEach { swatch ->
                ChiefButton(
                    text = swatch,
                    onClick = { onColor(swatch) },
                    variant = if (swatch == color) ChiefButtonVariant.Primary else ChiefButtonVariant.Secondary,
                )
            }
        }
    }
}

/**
 * The one org's page: its title, what it owns, its name and mark, its plans, its people, and
 * the archive and leave sections. Archiving or leaving calls [onClosed].
 */
@Composable
fun OrgOnePage(
    model: OrgsModel,
    view: OrgView,
    onOpenProject: (WorkOrg, Place) -> Unit,
    onClosed: () -> Unit,
) {
    // A blank id fails this precondition before anything is drawn.
    pre(view.org.id.isNotBlank()) { "an org by its id" }
    // The archive and leave jobs run on this page's scope, so they are cancelled if the page
    // leaves composition before they finish.
    val scope = rememberCoroutineScope()
    val org = view.org
    val colors = Chief.colors

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
    ) {
        ChiefText(
            org.title,
            style = ChiefType.uiStrong,
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        // The org is passed along with the place, so the caller knows which org owns the project
        // being opened.
        OwnsLine(view.owns) { place -> onOpenProject(org, place) }
        NameAndMark(model, view)
        // One PlanRows group is drawn per plan, in the order the view lists them.
        view.plans.forEach { plan -> PlanRows(plan) }
        People(model, view)
        AddPerson(model, view)

        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefText(
                OrgsWords.ARCHIVE_TITLE,
                style = ChiefType.uiStrong,
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            // The onClosed callback is handed to the helper rather than called here, so it runs
            // only when the helper decides to call it.
            ChiefButton(
                text = OrgsWords.ARCHIVE_ACTION,
                onClick = { scope.launch { orgOneArchive(model, view, onClosed) } },
                variant = ChiefButtonVariant.Secondary,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefText(
                OrgsWords.LEAVE_TITLE,
                style = ChiefType.uiStrong,
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            // Leaving works like archiving: the helper receives onClosed and controls whether the
            // page closes.
            ChiefButton(
                text = OrgsWords.LEAVE_ACTION,
                onClick = { scope.launch { orgOneLeave(model, view, onClosed) } },
                variant = ChiefButtonVariant.Secondary,
            )
        }
    }
}

/** What the org owns, one button each; a button opens its place. */
@Composable
private fun OwnsLine(owns: List<Pair<String, Place>>, onOpen: (Place) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // The first value of each pair is the button text, and the second is the place that the
        // button opens.
        owns.forEach { pair ->
            ChiefButton(
                text = pair.first,
                onClick = { onOpen(pair.second) },
                variant = ChiefButtonVariant.Secondary,
            )
        }
    }
}

/** The org's people; each row changes the person's role or removes them. */
@Composable
private fun People(model: OrgsModel, view: OrgView) {
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // Each row's callbacks capture that person and the current view, so a role change or
        // removal targets the row where it was triggered.
        view.people.forEach { person ->
            PersonRow(
                person = person,
                onChangeRole = { role -> scope.launch { peopleChangeRole(model, view, person, role) } },
                onRemove = { scope.launch { peopleRemove(model, view, person) } },
            )
        }
    }
}

/** Adds a person by address with a role; the role starts as "member". */
@Composable
private fun AddPerson(model: OrgsModel, view: OrgView) {
    val scope = rememberCoroutineScope()
    // The address is capped at 254 characters as it is typed.
    val email = rememberSaveable { mutableStateOf("") }
    val role = rememberSaveable { mutableStateOf("member") }

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            OrgsWords.ADD_PERSON_TITLE,
            style = ChiefType.uiStrong,
            color = Chief.colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefField(
            value = email.value,
            onValueChange = { email.value = it.take(254) },
            label = OrgsWords.ADD_PERSON_EMAIL,
        )
        // The role is free text with no filtering. Whatever is typed is sent as is.
        ChiefField(
            value = role.value,
            onValueChange = { role.value = it },
            label = OrgsWords.ADD_PERSON_ROLE,
        )
        ChiefButton(
            text = OrgsWords.ADD_PERSON_ACTION,
            onClick = {
                val address = email.value.trim()
                email.value = ""
                scope.launch { addPersonSubmit(model, view, address, role.value) }
            },
        )
    }
}

/** Renames the org and changes its mark. */
@Composable
private fun NameAndMark(model: OrgsModel, view: OrgView) {
    val scope = rememberCoroutineScope()
    val mark = view.mark
    // The fields are seeded from the view only when this section first enters composition. A later
    // view with a different name or mark does not re-seed them.
    val name = rememberSaveable { mutableStateOf(view.name) }
    // An org without a mark starts with an empty letter.
    val letter = rememberSaveable { mutableStateOf(mark?.letter ?: "") }
    // A colour outside the palette falls back to the palette's first colour.
    val color = rememberSaveable {
        mutableStateOf(mark?.color?.takeIf { it in OrgsWords.COLORS } ?: OrgsWords.COLORS.first())
    }

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            OrgsWords.NAME_AND_MARK_TITLE,
            style = ChiefType.uiStrong,
            color = Chief.colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefField(
            value = name.value,
            onValueChange = { name.value = it.take(80) },
            label = OrgsWords.NEW_ORG_NAME,
        )
        MarkFields(
            letter = letter.value,
            color = color.value,
            onLetter = { letter.value = it },
            onColor = { color.value = it },
        )
        // Unlike the create form, saving leaves the fields filled, so they keep showing what was
        // just saved.
        ChiefButton(
            text = OrgsWords.SAVE_ACTION,
            onClick = {
                val trimmed = name.value.trim()
                val newMark = markOf(letter.value, color.value, trimmed)
                scope.launch { saveNameAndMark(model, view, trimmed, newMark) }
            },
        )
    }
}

