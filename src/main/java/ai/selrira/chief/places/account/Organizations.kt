/*
 * Compose screens for a person's organizations. A list page loads every org the viewer is in and
 * always hosts the create form below it. A single-org page opens one org by id and, once its view
 * is ready, stacks cards for holdings, role, people, plan, training, invites, name and mark,
 * leaving and deletion. Both pages read shared state from one OrgsModel (load states, notice,
 * acting flag, holdings and people maps) and hand every change to a coroutine launched on the
 * composition's scope, so buttons only start work and the model's state decides what is redrawn.
 * Form drafts live in rememberSaveable state, and markOf turns the raw letter, colour and name
 * text into the OrgMark that the mark fields preview and the create and save actions submit.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.authority.AuthorityMirror
import ai.selrira.chief.authority.localAuthority
import ai.selrira.chief.client.places.OrgHoldings
import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.OrgView
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ManageSelect
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.KeyboardType
import ai.selrira.chief.guard.selectable
import ai.selrira.chief.shell.OrgMarkView
import ai.selrira.chief.theme.Eyebrow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.caps.CapsReading
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens.Border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import ai.selrira.chief.theme.ButtonText

/** The signed marker passed with the training-flip authority check. */
@JvmField
val SIGNED = JsonObject(mapOf("signed" to JsonPrimitive(true)))

/** Decision-training opt-in card: title and text, then either a switch bound to the
 *  org-scoped training grant or, when the state is unknown, explanatory text. */
@Composable
fun TrainingRows(
    model: OrgsModel,
    view: OrgView,
    training: OrgView.DecisionTraining,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The flip needs the org-scoped training grant.
    val mirror = localAuthority.current
    // Asks the ambient authority mirror whether org.training.set is allowed on this org's
    // Chief::Org uid with the signed context. Comparing with true turns a missing mirror into
    // false, so without a mirror the switch still renders but stays disabled.
    val canTrain = mirror?.allows(
        action = "org.training.set",
        resource = AuthorityMirror.uid("Chief::Org", view.id),
        context = SIGNED,
    ) == true
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.S4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
    ) {
        ChiefText(training.title, ChiefType.uiStrong.at(14f), color = colors.text)
        ChiefText(training.text, ChiefType.small.at(13f), color = colors.textSecondary)
        val enabled = training.enabled
        // A null enabled means the view does not know whether training is on, so prose replaces
        // the control rather than showing a switch with a guessed position; a known true or false
        // feeds the switch directly.
        if (enabled == null) {
            // Unknown state: plain prose, no control.
            ChiefText(training.unknown, ChiefType.small.at(13f), color = colors.textSecondary)
        } else {
            // Label first, then the switch; the switch is the row's only interactive element.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ChiefText(
                        training.toggle, ChiefType.ui.at(14.5f),
                        color = colors.text
                    )
                }
                // Remembered per scope, model and view so recompositions hand the Switch the same
                // lambda. The switch is controlled: it shows training.enabled, not the tapped
                // value, so its position only changes once the training value passed in changes
                // after applyTraining.
                val flip = remember(scope, model, view) {
                    val io: (Boolean) -> Unit = { next -> scope.launch { model.applyTraining(view, next) } }
                    io
                }
                // Off when the grant is missing, and also while the model reports an action in
                // flight, so a second flip cannot be started until the current one finishes.
                Switch(
                    checked = enabled,
                    onCheckedChange = flip,
                    enabled = canTrain && !model.acting,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.onAccent,
                        checkedTrackColor = colors.accent,
                    ),
                )
            }
        }
    }
}

/** A row of owned-item counts (spaces, connections, caps), separated by dots; each
 *  count opens its place. */
@Composable
fun OwnsLine(
    holdings: OrgHoldings,
    onOpenOwned: (Place) -> Unit,
) {
    val colors = Chief.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S1),
    ) {
        val words = OrgsWords
        // Each entry pairs the pluralised count text from OrgsWords.counted with the place it
        // opens; connections open Place.KEYS.
        val groups = listOf(
            words.counted(holdings.spaces, "space", "spaces") to Place.SPACES,
            words.counted(holdings.connections, "connection", "connections") to Place.KEYS,
            words.counted(holdings.caps, "cap", "caps") to Place.CAPS,
        )
        // A dot is drawn only before entries after the first, so the three entries get two
        // separators and none lead or trail.
        groups.forEachIndexed { index, pair ->
            if (index > 0) ChiefText("·", ChiefType.small, color = colors.textMuted)
            // Keyed on the callback and the pair; Pair compares by content, so the same click
            // lambda is reused until a count text, the place or the callback changes.
            val hop = remember(onOpenOwned, pair) { { onOpenOwned(pair.second) } }
            // Each count is its own button at least Tokens.Size.target tall, giving the small text
            // a full-height tap area.
            Box(
                Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = hop),
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(pair.first, ChiefType.small, color = colors.accentText)
            }
        }
    }
}

/**
 * The org mark from the form's raw text. The letter is the FIRST alphanumeric of the letter
 * field, else of the org name; null when neither holds a letter or digit.
 */
fun markOf(letter: String, color: String, name: String): OrgMark? {
    // The colour must be in OrgMark.COLORS before anything else is read; callers pass their live
    // colour draft, so that draft must always come from the palette.
    pre(color in OrgMark.COLORS) { "a colour of the palette" }
    // After trimming, the first letter or digit anywhere is taken, skipping punctuation: letter
    // "#b2" gives 'b'; a blank letter with name " zilla breaks" gives 'z'. If neither string holds
    // one, the elvis chain returns null from the whole function.
    val glyph = letter.trim().firstOrNull { it.isLetterOrDigit() }
        ?: name.trim().firstOrNull { it.isLetterOrDigit() }
        ?: return null
    // The glyph is uppercased, so the 'b' and 'z' above become "B" and "Z"; digits pass through
    // unchanged.
    return OrgMark(glyph.uppercaseChar().toString(), color)
}

/** The plan rows: the title, the text, and the agreed decision model. */
@Composable
fun PlanRows(plan: OrgView.Plan) {
    val colors = Chief.colors
    Column(
        Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // The title is marked as a heading so screen readers can move between the page's cards by
        // heading.
        ChiefText(
            plan.title,
            style = ChiefType.uiStrong,
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefText(plan.text, style = ChiefType.small, color = colors.textSecondary)
        // The agreed decision model.
        ChiefText(plan.decisionModel, style = ChiefType.small, color = colors.text)
    }
}

// Card for adding a person to the organization by email and role.
@Composable
fun AddPerson(model: OrgsModel, view: OrgView) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Both drafts are saveable and keyed on the org id, so they survive configuration changes but
    // reset to an empty email and the member role when a different org is shown.
    val emailState = rememberSaveable(view.id) { mutableStateOf("") }
    val roleState = rememberSaveable(view.id) { mutableStateOf("member") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        ChiefText(
            "Add a person",
            style = ChiefType.uiStrong,
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefText(
            "By their email. Someone new to Chief gets one email inviting " +
                "them to Chief and this organization.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )
        ChiefField(
            value = emailState.value,
            onValueChange = { newValue -> emailState.value = newValue },
            placeholder = "pat@example.com",
            label = "Email",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // Each option pairs the text shown with the role value kept in roleState; only "member"
        // and "admin" can be chosen.
        ManageSelect(
            options = listOf(
                "Member: makes caps from the connections you name them on" to "member",
                "Admin: everything you can do" to "admin",
            ),
            selection = roleState.value,
            choose = { chosen -> roleState.value = chosen },
            described = "Role",
        )
        // Enabled only while the text contains an '@' and nothing is in flight: "pat" keeps it
        // off, "pat@x" turns it on. That is the only check made on the address here.
        ChiefButton(
            {
                scope.launch { sendInvite(model, view, emailState.value.trim(), roleState) }
            },
            ButtonKind.PRIMARY,
            true,
            enabled = emailState.value.contains('@') && !model.acting,
        ) {
            ChiefText("Add to organization", style = ChiefType.uiStrong, color = Chief.colors.text)
        }
    }
}

/**
 * Fields for an organization's mark: its letter and a row of colour swatches
 * previewing that letter in each colour.
 */
@Composable
public fun MarkFields(
    letter: String,
    color: String,
    name: String,
    setLetter: (String) -> Unit,
    setColor: (String) -> Unit,
) {
    val c = Chief.colors
    // Rebuilt on every recomposition from the raw drafts, so the swatch previews follow each
    // keystroke; markOf's palette precondition applies to the colour passed in.
    val mark = markOf(letter, color, name)
    // Letter previewed on the swatches; falls back to "A" when no mark can be built.
    val shown = mark?.letter ?: "A"
    // With letter "" and name "acme", markOf still yields "A" from the name; the literal "A"
    // fallback is used only when neither holds a letter or digit.
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Eyebrow("Mark")
        ChiefField(
            value = letter,
            onValueChange = ({ typed -> setLetter(typed) }),
            placeholder = "Its first letter",
            modifier = Modifier.fillMaxWidth(),
            label = "Letter",
        )
        // A row of colour swatches; each sits centred in a full-size touch target.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
            // One swatch per OrgsWords colour, each drawn with the letter shown above, so the
            // finished mark can be seen in every colour before choosing.
            for (choice in OrgsWords.COLORS) {
                val selected = choice == color
                // The outer box is the touch target. It carries radio-button semantics and uses
                // the colour's name as its description, so the swatches are read as a choice group
                // with the current colour selected.
                Box(
                    modifier =
                        Modifier.size(Tokens.Size.target)
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = { setColor(choice) },
                            )
                            .semantics { contentDescription = choice },
                    contentAlignment = Alignment.Center,
                ) {
                    // The 2 dp ring is always drawn. Unselected swatches use the background
                    // colour, so the ring is invisible but every swatch keeps the same size; only
                    // the chosen one shows the accent.
                    Box(
                        modifier =
                            Modifier.border(
                                width = 2.dp,
                                color = if (selected) c.accent else c.bg,
                                shape = RoundedCornerShape(6.dp),
                            ).padding(3.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Each preview builds a fresh OrgMark in that swatch's colour rather than
                        // the selected one.
                        OrgMarkView(OrgMark(shown, choice), choice)
                    }
                }
            }
        }
        ChiefText(
            text = "Shown beside its spaces in your sidebar.",
            style = ChiefType.small,
            color = c.textSecondary,
        )
    }
}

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
    // The letter and colour drafts are keyed on the org id and on the saved mark fields they were
    // seeded from. When the saved mark changes they are reseeded and unsaved edits to them are
    // dropped. With no mark, the letter starts empty and the colour at the first palette entry.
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
        MarkFields(
            letter = letter,
            color = color,
            name = name,
            setLetter = { letter = it },
            setColor = { color = it },
        )
        // Saving sends markOf of the live drafts, so a blank letter still yields a mark from the
        // name's first letter or digit, and null only when neither has one. A name of only spaces
        // keeps the button disabled.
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

    var name by rememberSaveable { mutableStateOf("") }
    var letter by rememberSaveable { mutableStateOf("") }
    // The colour draft starts at the first palette entry, so markOf's palette precondition holds
    // from the first frame even before a swatch is tapped.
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
        ChiefField(
            value = emails,
            onValueChange = { emails = it },
            placeholder = "Emails, separated by commas. You can do this later.",
            label = "Invite people",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // Unlike the name-and-mark save, a blank letter here sends no mark at all rather than
        // falling back to the name. The invite text goes to onCreate raw, still comma-joined.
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

// ----- one organization's page ----------------------------------------------------------------

/**
 * One organization's page: its notice, its name and mark, what it holds, the one line about this
 * person's role here, people, plan, decision training, and leaving. An admin also adds people,
 * sets the name and mark, and may delete the organization.
 */
@Composable
internal fun OrgOnePage(model: OrgsModel, orgId: String, back: () -> Unit, narrowed: (WorkOrg, Place) -> Unit) {
    // The id must pass OrgIds.valid before anything loads; everything else on the page is found
    // through the model by this id.
    pre(OrgIds.valid(orgId)) { "An organization is named by its id." }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()

    // Keyed on the id, so model.open runs once per org shown and again if this page is recomposed
    // with another id.
    LaunchedEffect(orgId) { model.open(orgId) }

    val orgs = model.orgs.value
    // The list row is looked up separately from the page view. When the list is not loaded or
    // lacks this id, org is null and the mark and holdings line are left out while the rest of the
    // page still shows.
    val org = orgs?.firstOrNull { it.id == orgId }

    Column(verticalArrangement = Arrangement.spacedBy(Space.s5), horizontalAlignment = Alignment.Start) {
        model.notice?.let { ChiefText(it, ChiefType.small, colors.text) }

        // The page view drives the body: Loading shows the reading indicator, Failed shows its
        // words, and only Ready builds the cards below. The notice above shows in every state.
        when (val page = model.page) {
            is AccountPart.Loading -> CapsReading("Reading…")
            is AccountPart.Failed -> ChiefText(page.words, ChiefType.small, colors.textSecondary)

            is AccountPart.Ready -> {
                val view = page.ready
                // A personal view is titled "Personal" whatever its stored name. The leave and
                // delete headings use view.name, but those cards never show for a personal view.
                val name = if (view.personal) "Personal" else view.name

                // The name, with the mark before it when there is one.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    org?.mark?.let { OrgMarkView(it, name) }
                    ChiefText(
                        name, ChiefType.heading.at(20f), colors.text,
                        Modifier.semantics { heading() },
                    )
                }

                // What this organization holds.
                org?.let {
                    val holdings = model.holdings[orgId] ?: OrgHoldings()
                    OwnsLine(holdings) { place -> narrowed(it, place) }
                }

                ChiefText(
                    when {
                        // Cases are checked in order, so personal wins over admin: a personal view
                        // with admin also true still gets the personal sentence.
                        view.personal ->
                            "This is your own space: its connections and caps are yours alone. " +
                                "To share with others, put caps in a space, or make an organization."

                        view.admin ->
                            "You are an admin: you add people, add connections and choose who may make " +
                                "caps from each, make spaces, and read the whole trail."

                        else ->
                            "You are a member: you make caps from the connections an admin named you " +
                                "on, and use the spaces you are in."
                    },
                    ChiefType.small, colors.textSecondary,
                )

                // People.
                if (!view.personal) People(model, view)

                // The plan and training cards appear only when the view carries them; a null value
                // leaves the card out.
                view.plan?.let { PlanRows(it) }
                view.training?.let { TrainingRows(model, view, it) }

                // Invites and the name-and-mark card need both admin and a shared org. The mark
                // passed comes from the list row, so when the org is missing from the list it is
                // null and NameAndMark seeds an empty letter.
                if (view.admin && !view.personal) {
                    AddPerson(model, view)
                    // The name and the mark.
                    val currentOrg = org
                    NameAndMark(model, view, currentOrg?.mark)
                }

                // Leaving.
                if (!view.personal) {
                    Column(
                        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s4),
                        verticalArrangement = Arrangement.spacedBy(Space.s2),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChiefText(
                            "Leave ${view.name}", ChiefType.uiStrong, colors.text,
                            Modifier.semantics { heading() },
                        )
                        // For admins, the sentence asking them to make someone else an admin first
                        // is appended; members get an empty suffix.
                        ChiefText(
                            "Your agents here stop working, and you leave the spaces you joined " +
                                "through it." +
                                if (view.admin)
                                    " An organization needs an admin, so make someone else one first."
                                else "",
                            ChiefType.small, colors.textSecondary,
                        )
                        // Leaving is blocked only while an action is in flight; back is handed to
                        // leaveOrgAndBack rather than called here.
                        ChiefButton(
                            { scope.launch { leaveOrgAndBack(model, view, back) } },
                            ButtonKind.DANGER,
                            true,
                            enabled = !model.acting,
                        ) {
                            ChiefText("Leave", ChiefType.uiStrong, Chief.colors.text)
                        }
                    }
                }

                // Deleting: an admin's; the button waits while the deletion is blocked.
                val deletion = model.deletion
                // The deletion card needs admin, a shared org and a non-null model.deletion. Its
                // words are always shown, while blocked keeps the button off, so the card can
                // explain why deletion has to wait without offering it.
                if (view.admin && !view.personal && deletion != null) {
                    Column(
                        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s4),
                        verticalArrangement = Arrangement.spacedBy(Space.s2),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChiefText(
                            "Delete ${view.name}", ChiefType.uiStrong, colors.text,
                            Modifier.semantics { heading() },
                        )
                        ChiefText(deletion.words, ChiefType.small, colors.textSecondary)
                        ChiefButton(
                            { scope.launch { deleteOrgAndBack(model, view, back) } },
                            ButtonKind.DANGER,
                            true,
                            enabled = !deletion.blocked && !model.acting,
                        ) {
                            ChiefText("Delete", ChiefType.uiStrong, Chief.colors.text)
                        }
                    }
                }
            }
        }
    }
}

// One tappable organization line: mark (or a blank placeholder), title, subtitle and chevron.
@Composable
public fun OrgRow(org: WorkOrg, subtitle: String, onClick: () -> Unit) {
    val colors = Chief.colors
    // The whole row is one button at least 56 dp tall. Its children merge into one accessibility
    // node read as the title, a comma, then the subtitle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = org.title + ", " + subtitle }
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a mark, a blank 16 dp box takes its place, so the row always has a leading
        // element before the text column.
        org.mark?.let { OrgMarkView(it, org.title) } ?: Box(Modifier.size(16.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is capped at one line and the subtitle at two, so long text cannot stretch
            // the row further.
            ChiefText(org.title, ChiefType.uiStrong, colors.text, maxLines = 1)
            ChiefText(subtitle, ChiefType.small.at(13f), colors.textMuted, maxLines = 2)
        }
        ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall)
    }
}

/**
 * ORGANIZATIONS
 *
 * Every org the viewer is in, one row each, tap to open; below the list, the
 * form that creates a new org.
 */

// ── page ──────────────────────────────────────────────────────────────────

@Composable
fun OrganizationsPage(
    model: OrgsModel,
    /** When true, the new-org form is brought into view once the list is ready. */
    toNew: Boolean,
    open: (WorkOrg) -> Unit,
) {
    val s = Chief.colors
    val scope = rememberCoroutineScope()
    // Lets the page scroll the new-org form into view.
    val formIntoView = remember { BringIntoViewRequester() }

    // One fetch per model.
    LaunchedEffect(model) { model.load() }
    // Keyed on toNew and on whether the list is ready, so it runs again when loading finishes.
    // With toNew true, the form is scrolled into view only once the rows above it are in the
    // composition; while loading, nothing scrolls.
    LaunchedEffect(toNew, model.orgs is AccountPart.Ready) {
        if (toNew && model.orgs is AccountPart.Ready) formIntoView.bringIntoView()
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Space.S5),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            "Every org you're in. Your one sidebar holds all of them, each row marked with its org; the org chip narrows it to one.",
            ChiefType.small,
            s.textSecondary,
        )

        model.notice?.let { ChiefText(it, ChiefType.small, s.text) }

        // Only the list reacts to the load state; the create form below is shown in every state,
        // including Loading and Failed.
        when (val orgs = model.orgs) {
            is AccountPart.Loading -> CapsReading("Reading\u2026")
            is AccountPart.Failed -> ChiefText(
                orgs.words,
                ChiefType.small,
                s.textSecondary,
            )

            is AccountPart.Ready -> {
                Column(
                    modifier = Modifier.fillMaxWidth().chiefCard(s),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A hairline divider goes before every row but the first, so n orgs get n − 1
                    // dividers.
                    orgs.ready.forEachIndexed { i, org ->
                        if (i > 0) Box(
                            Modifier.fillMaxWidth()
                                .height(Border.hairline)
                                .background(s.line)
                        )
                        // The subtitle comes from OrgsWords.rowLine with the org's people entry,
                        // which may be null, and its holdings, defaulting to an empty OrgHoldings
                        // when the map has none.
                        OrgRow(org, OrgsWords.rowLine(org, model.people[org.id], model.holdings[org.id] ?: OrgHoldings())) {
                            open(org)
                        }
                    }
                }
            }
        }

        // The action: create an org.
        Column(
            modifier = Modifier.bringIntoViewRequester(formIntoView),
            verticalArrangement = Arrangement.spacedBy(Space.S2),
            horizontalAlignment = Alignment.Start,
        ) {
            val submit = remember(scope, model, open) {
                { name: String, mark: OrgMark?, invite: String ->
                    val people = invite.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    scope.launch {
                        createOrganization(model, name, mark, people) { id -> model.orgs.value?.firstOrNull { it.id == id }?.let(open) }
                    }
                    // Returning Unit explicitly gives the lambda the Unit result that NewOrgForm's
                    // onCreate expects, instead of the Job returned by launch.
                    Unit
                }
            }
            NewOrgForm(model, submit)
        }
    }
}

// Lists the organization's people with their names, emails and roles, plus the role and
// removal actions that admins get for everyone but themselves.
@Composable
fun People(model: OrgsModel, view: OrgView) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        // The heading carries the people count from the view, as in "People · 3".
        Eyebrow("People · ${view.people.size}")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .chiefCard(colors)
                .padding(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            // Each person shows a name (with " (you)" added for the viewer), an email line only
            // when the email is non-null, and a role label.
            view.people.forEach { person ->
                Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            ChiefText(
                                text = person.name + if (person.you) " (you)" else "",
                                style = ChiefType.uiStrong.at(14f),
                                color = colors.text,
                            )
                            person.email?.let {
                                ChiefText(it, style = ChiefType.small.at(13f), color = colors.textMuted)
                            }
                        }
                        ChiefText(
                            text = if (person.admin) "Admin" else "Member",
                            style = ChiefType.small,
                            color = if (person.admin) colors.accentText else colors.textSecondary,
                        )
                    }
                    // Role changes and removal, admins only, never for yourself.
                    if (view.admin && !person.you) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Space.s2),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The target role is the opposite of the current one: an admin is
                            // offered "member" and a member "admin". The button label follows the
                            // same test.
                            val s1 = if (person.admin) "member" else "admin"
                            ChiefButton(
                                { scope.launch { model.setPersonRole(view, person, s1) } },
                                ButtonKind.SECONDARY,
                                true,
                                enabled = !model.acting,
                            ) { ButtonText(if (person.admin) "Make a member" else "Make an admin") }
                            // Removal launches on the page scope like the role change, and both
                            // are disabled while any action is in flight.
                            ChiefButton(
                                { scope.launch { model.removePerson(view, person) } },
                                ButtonKind.DANGER,
                                true,
                                enabled = !model.acting,
                            ) { ButtonText("Remove") }
                        }
                    }
                }
            }
        }
    }
}
