/*
 * Runs the new-space flow, a three-step screen. The steps collect a name, how the space works (a
 * preset, a Chief-written draft, or a kept draft) and who is in it. The flow then either creates
 * the space or saves an edited draft through the spaces model. NewSpaceView keeps every form field
 * in rememberSaveable state and hands over the whole screen to NewSpaceDraftPage while a written
 * draft is open. That page renders the talk through SpaceDraftTalkBody, which shows what was said,
 * progress, the draft card and a composer. ChiefSays, DraftCouldnt and StillWriting are smaller
 * pieces drawn inside these screens, and the private helpers at the end build, read and set
 * mutable states shaped like the form's fields.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.places.SpaceDraftView
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.selectable
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.MessageSomeone
import ai.selrira.chief.places.chat.NewCheck
import ai.selrira.chief.places.chat.NewList
import ai.selrira.chief.places.chat.NewPersonRow
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.MadeInField
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.delay
import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.runtime.remember
import ai.selrira.chief.client.places.RunLine
import ai.selrira.chief.client.places.RunTone
import ai.selrira.chief.places.caps.BuilderLine
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.shell.OrgChoice
import kotlinx.coroutines.launch

/**
 * Renders one Chief message as a row: a small round badge on the left, then the message text
 * taking the rest of the width and wrapping under its own start.
 */
@Composable
fun ChiefSays(message: String) {
  // An empty message fails this precondition before anything is drawn, so callers check emptiness
  // first, as SpaceDraftTalkBody does with the draft summary.
  pre(message.isNotEmpty()) { "ChiefSays needs a non-empty message." }
  val c = Chief.colors
  // Top alignment keeps the badge level with the first line of multi-line text.
  Row(
    horizontalArrangement = Arrangement.spacedBy(space = 10.dp),
    verticalAlignment = Alignment.Top, modifier = Modifier,
  ) {
    // 26dp accent disc carrying the "C" initial.
    Box(
      modifier = Modifier.size(26.dp).background(color = c.accent, shape = CircleShape)
        .clearAndSetSemantics { chiefSaysSemantics() },
      contentAlignment = Alignment.Center,
    ) {
      // Screen readers never hear this letter, because the badge's semantics are cleared and
      // replaced by the description set in chiefSaysSemantics.
      ChiefText(text = "C", style = ChiefType.small.at(12f), color = c.onAccent)
    }
    // weight(1f) gives the text all the width left after the badge and the 10dp gap, so long
    // messages wrap instead of pushing the badge aside. The 2dp top padding sets the text against
    // the top-aligned badge.
    ChiefText(
      text = message, style = ChiefType.body.at(15f), color = c.text,
      modifier = Modifier.weight(weight = 1f).padding(top = 2.dp),
    )
  }
}

/** ChiefSays's badge as heard by screen readers. */
private fun SemanticsPropertyReceiver.chiefSaysSemantics() {
  // This replaces everything the badge would otherwise expose, so the badge is announced by this
  // name and not by its letter.
  contentDescription = "Chief"
}

/**
 * Hosts the three-step flow. With a view it edits an existing draft: it starts on step 1, the
 * footer offers Save plus a secondary Next on steps 1 and 2, and leaving returns to Conversations.
 * Without a view it makes a new space, starting at initialStep, and the primary button on step 3
 * calls create.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NewSpaceView(
    chat: ChatModel,
    view: SpaceDraftView? = null,
    initialStep: Int = 1,
) {
    // Steps are numbered 1 to 3, and the when blocks below treat every step other than 1 and 2 as
    // step 3.
    pre(initialStep in 1..3) { "initialStep is 1, 2 or 3" }
    val C = Chief.colors
    val spaces = chat.spaces
    val security = spaces.security
    val openPlace = LocalOpenPlace.current
    // What was typed for one draft never carries over to another.
    val addKey = view?.id
    // A draft being edited always opens on step 1; initialStep is only used for a brand-new space.
    var step by rememberSaveable(addKey) { mutableIntStateOf(if (view != null) 1 else initialStep) }
    var name by rememberSaveable(addKey) { mutableStateOf(view?.name.orEmpty()) }
    var purpose by rememberSaveable(addKey) { mutableStateOf(view?.about.orEmpty()) }
    // The "Chief's draft" option starts selected only when the draft being edited already carries
    // a security draft.
    var keepDraft by rememberSaveable(addKey) { mutableStateOf(view?.how?.securityDraft != null) }
    // Agent names are held as one comma-joined string so the value can be saved. For example
    // ["a","b"] becomes "a,b", and splitting with empty parts dropped turns "" back into an empty
    // list.
    var agents by rememberSaveable(addKey) { mutableStateOf(view?.agents.orEmpty().joinToString(",")) }
    // Unlike the fields above, these states have no addKey input, so they keep their values when
    // the view changes.
    var words by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    var kind by rememberSaveable { mutableStateOf<String?>(null) }
    // The chosen preset id. It starts from the edited draft's preset and is cleared whenever the
    // kept draft or a written draft becomes the basis.
    var chosen by rememberSaveable(addKey) { mutableStateOf(view?.how?.presetId) }
    var draftOpen by rememberSaveable { mutableStateOf(false) }
    var problem by rememberSaveable { mutableStateOf<String?>(null) }
    var bringChief by rememberSaveable(addKey) { mutableStateOf(view?.withChief ?: true) }
    var askBeforeJoin by rememberSaveable(addKey) { mutableStateOf(view?.askFirst ?: false) }
    // The invited contacts' ids, comma separated.
    var ticked by rememberSaveable(addKey) { mutableStateOf(view?.people.orEmpty().joinToString(",") { it.first }) }
    // Emails are joined with ", " for display and are split on commas and trimmed again when
    // saving or creating.
    var emails by rememberSaveable(addKey) { mutableStateOf(view?.emails.orEmpty().joinToString(", ")) }
    var peopleQuery by rememberSaveable { mutableStateOf("") }
    // The id and version of the written draft accepted on the draft page. They are set together
    // and cleared together when a preset is picked.
    var usedDraft by rememberSaveable { mutableStateOf<String?>(null) }
    var usedVersion by rememberSaveable { mutableStateOf<Int?>(null) }
    // Taken once and saved, so every create call from this screen, including a repeat after a
    // failure, passes the same request key.
    val requestKey by rememberSaveable { mutableStateOf(spaces.newRequestKey()) }
    // Filled in by create's onMade callback and passed back into the next create call.
    var madeId by rememberSaveable { mutableStateOf<String?>(null) }
    val choice = LocalOrgChoice.current
    var madeIn by rememberSaveable(addKey) { mutableStateOf(view?.orgId) }
    // The org the space is made in, resolved through the org choice from madeIn. It stays null
    // whenever no org choice is provided.
    val org = choice?.madeIn(madeIn, null)
    var draftId by rememberSaveable { mutableStateOf<String?>(null) }

    // A draft the Chief has written for a space not made yet.
    val writtenDraft = security.talk?.takeIf { it.space == null }?.draft?.id
    // Copies the id of the latest draft written for a not-yet-made space. A null never clears
    // draftId, so the last written id is kept after its talk ends.
    LaunchedEffect(writtenDraft) {
        if (writtenDraft != null) draftId = writtenDraft
    }
    // Loads the maker org again each time the connection state changes.
    LaunchedEffect(spaces.connected) { spaces.loadMakerOrg() }
    // Debounced only while a query is typed.
    LaunchedEffect(query, kind, spaces.connected) {
        // Each change of query restarts this effect and cancels a pending delay. Typing "tr" then
        // "tri" within 250ms therefore searches only once, for "tri". An empty query searches at
        // once.
        if (query.isNotEmpty()) delay(250)
        security.search(null, query, kind)
    }
    // Keyed on a boolean, so this runs on entering and on leaving step 3. It only loads contacts
    // that have not been read yet.
    LaunchedEffect(step == 3) {
        if (step == 3 && chat.contacts == null) chat.loadContacts()
    }

    // Closes the new-space page. An edited draft also sends the user back to Conversations.
    val leave: () -> Unit = {
        spaces.closeNew()
        if (view != null) openPlace(Place.CONVERSATIONS)
    }
    // Back clears any problem and steps back. From step 1 it leaves the flow, which is why the
    // header reads Cancel there.
    val back: () -> Unit = {
        problem = null
        if (step > 1) step -= 1 else leave()
    }
    // Dropping empty parts makes an empty ticked string give no people, not one blank id.
    val people = ticked.split(",").filter { it.isNotEmpty() }
    // Saving only applies to an existing draft. For a new space this does nothing, and the Save
    // button is only shown when a view exists.
    val save: () -> Unit = {
        if (view != null) {
            problem = null
            spaces.saveDraft(
                view.id, name.trim(), purpose.trim(), org?.id, chosen, keepDraft,
                agents.split(",").filter { it.isNotEmpty() }, bringChief, askBeforeJoin, people,
                emails.split(",").map { it.trim() }.filter { it.isNotEmpty() },
            )
        }
    }
    // Closes the draft page first, so a failure note shows on the form. Every field is trimmed or
    // split before it is sent.
    val create: () -> Unit = create@{
        problem = null
        draftOpen = false
        // Splits the typed emails into valid addresses and bad entries.
        val typed = NewSpaceSteps.emailsOf(emails)
        // One bad email stops creation before any key is taken or request started; the problem
        // lists every bad entry.
        if (typed.bad.isNotEmpty()) {
            problem = NewSpaceSteps.badEmails(typed.bad)
            return@create
        }
        // The result callback gets a space id on success, or null and a note to show when creation
        // fails.
        spaces.create(
            requestKey, madeId, name.trim(), purpose.trim(), org?.id, chosen, usedDraft, usedVersion,
            security, bringChief, askBeforeJoin, people,
            typed.emails,
            onMade = { madeId = it },
        ) { spaceId, note ->
            if (spaceId != null) {
                // On success the new space is opened and the Conversations place is shown.
                chat.openSpace(spaceId)
                openPlace(Place.CONVERSATIONS)
            } else {
                problem = note
            }
        }
    }

    // Only a talk about a space that does not exist yet belongs to this flow. Talks about made
    // spaces are ignored here.
    val talk = security.talk?.takeIf { it.space == null }
    // Reopens the written draft once its talk is gone, or closes the page if none was written.
    LaunchedEffect(draftOpen, draftId, talk == null, spaces.connected) {
        // Copied to a local val so the null check below holds for the reopen call.
        val id = draftId
        // Waits until the draft page is open, its talk has ended and the client is connected.
        if (!draftOpen || talk != null || !spaces.connected) return@LaunchedEffect
        if (id == null) {
            draftOpen = false
            return@LaunchedEffect
        }
        // Reopening returns the id of a space made from the draft, or null.
        val made = security.reopen(null, id)
        if (made != null) {
            spaces.closeNew()
            chat.openSpace(made)
            openPlace(Place.CONVERSATIONS)
        } else if (security.talk == null) {
            draftOpen = false
            problem = security.note
        }
    }

    // While a draft is open and its talk exists, the draft page replaces the whole form, and the
    // return skips drawing the steps.
    if (draftOpen && talk != null) {
        BackHandler(onBack = { draftOpen = false })
        // Accepting a draft on the page makes it the basis: its id and version are recorded, any
        // preset is cleared, and the flow jumps straight to step 3.
        NewSpaceDraftPage(chat, name, purpose, { name = it }, problem, { draftOpen = false }) { draft ->
            usedDraft = draft.id
            usedVersion = draft.version
            chosen = null
            problem = null
            draftOpen = false
            step = 3
        }
        return
    }
    // Registered only for the form; the draft page above registers its own handler that just
    // closes the page.
    BackHandler(onBack = back)

    val catalog = security.catalogs[""]
    // This server can't start a space from a preset or a draft.
    val presetsUnsupported = security.olderServer ||
        (catalog != null && catalog.entries.isNotEmpty() && !catalog.knowsNewSpaces)
    // Without a loaded catalog, both the preset list and the kind filters are empty.
    val entries = catalog?.entries ?: emptyList()
    val kinds = catalog?.kinds ?: emptyList()
    // Only an admin of the org may make a space in it.
    val maker = if (org == null) spaces.makerOrg?.takeIf { !it.admin } else null
    // A chosen org blocks step 1 when the user is not its admin; maker above covers the case where
    // no org is chosen.
    val notAdmin = org?.takeIf { !it.admin }
    // Used in the step headings. A blank name reads as "this space".
    val title = name.trim().ifEmpty { "this space" }
    // Step 2 needs some basis for the space. For example, with no preset chosen, no draft used,
    // keepDraft false and presets supported, Next stays disabled. Step 3 is only blocked while the
    // spaces model is acting.
    val canGoOn = when (step) {
        1 -> maker == null && notAdmin == null && name.isNotBlank()
        2 -> chosen != null || usedDraft != null || keepDraft || presetsUnsupported
        else -> !spaces.acting
    }

    Column(
        Modifier.fillMaxSize().background(C.bg)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header shows Cancel on step 1 and Back afterwards; both run the same back action.
        SpaceScreenHeader(NewSpaceSteps.header(step), if (step == 1) "Cancel" else "Back", back, step == 1)

        if (view != null) {
            // Problems with the draft being edited are only shown when editing a draft.
            spaces.reviewProblem?.let {
                ChatNote(it, NoteTone.WARN, modifier = Modifier.padding(horizontal = Tokens.Space.s4))
            }
        }
        // When the maker org's user is not an admin, this message replaces both the steps and the
        // footer, so nothing can be made.
        if (maker != null) {
            ChiefText(
                "An admin of ${maker.name} makes spaces and names their admins.",
                ChiefType.body, C.textSecondary, Modifier.padding(Tokens.Space.s4))
        } else {
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = Tokens.Space.s4, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s6),
                horizontalAlignment = Alignment.Start,
            ) {
                when (step) {
                    1 -> {
                        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                            ChiefText(
                                "A shared place for a team or a project, with a Main chat, more discussions when you want them, and its own Work board.",
                                ChiefType.small, C.textSecondary, Modifier.padding(bottom = Tokens.Space.s3),
                            )
                            // The describe box appears only for a new space, above the name field.
                            if (view == null) {
                                DescribeBox(chat, name, purpose, org?.id)
                                Box(Modifier.padding(bottom = Tokens.Space.s3))
                            }
                            ChiefText("Name", ChiefType.uiStrong.at(14f), C.text)
                            ChiefField(
                                name, { name = it }, "Launch plan with Acme", Modifier.fillMaxWidth(),
                                singleLine = true, label = "Name",
                            )
                            ChiefText(
                                "What it's for · optional", ChiefType.uiStrong.at(14f), C.text,
                                Modifier.padding(top = Tokens.Space.s3),
                            )
                            ChiefField(
                                purpose, { purpose = it }, "Shown to everyone's agents in it.", Modifier.fillMaxWidth(),
                                singleLine = true, label = "What it's for",
                            )
                            // The org picker appears only when an org choice is provided and an
                            // org resolves.
                            if (choice != null && org != null) {
                                Column(
                                    Modifier.padding(top = Tokens.Space.s3),
                                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                                ) {
                                    // Picking an org updates madeIn, which resolves org again and
                                    // may show or clear the not-admin note below.
                                    MadeInField(choice, org) { madeIn = it.id }
                                    if (notAdmin != null) ChiefText(
                                        "An admin of ${notAdmin.title} makes spaces and names their admins.",
                                        ChiefType.small, C.textSecondary,
                                    )
                                }
                            }
                        }
                    }

                    2 -> {
                        SpaceScreenHeading("How should $title work?")
                        // Step 2 can still go on in this case, because canGoOn accepts
                        // presetsUnsupported.
                        if (presetsUnsupported) {
                            ChatNote(
                                "This Chief can't start a space from a preset or a draft yet. You can still make it with just a name, and choose how it works under Security once it's made.",
                                NoteTone.WARN,
                            )
                        }
                        if (!presetsUnsupported) {
                            // Writing a draft in your own words is offered only for a new space,
                            // not when editing one.
                            if (view == null) {
                                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    SpaceScreenHeading("Say how it should work")
                                    // Clears draftId so the reopen effect waits for the newly
                                    // written draft, starts writing, and opens the draft page.
                                    val write: () -> Unit = {
                                        draftId = null
                                        security.write(null, words.trim(), name.trim(), purpose.trim())
                                        draftOpen = true
                                    }
                                    // The Write button is enabled unless a talk is already
                                    // working.
                                    SpaceComposer(
                                        words, { words = it },
                                        "How this space should work, in your words",
                                        "Planning a trip with friends who aren't on Chief. They can use my calendar and ask questions, and my Chief checks with me before it does anything else.",
                                        "Chief writes a draft. Nothing is made until you create it.",
                                        "Write a draft",
                                        true, security.talk?.working != true, write,
                                    )
                                    // Lets the user return to a draft still being written for a
                                    // not-yet-made space.
                                    StillWriting(security, null) { draftOpen = true }
                                    SpaceAuthorReads(false)
                                }
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                                SpaceScreenHeading("Or start from a preset")
                                PresetFilters(query, { query = it }, kind, { kind = it }, kinds)
                                security.catalogProblems[""]?.let { ChatNote(it, NoteTone.WARN) }
                                // Shows progress only while the catalog is neither loaded nor
                                // failed. A failure shows its note above instead.
                                if (catalog == null && security.catalogProblems[""] == null) {
                                    ChatProgress("Reading the presets…")
                                } else if (catalog != null && entries.isEmpty()) {
                                    ChiefText(
                                        "Nothing matches that. Say what you want above, and Chief will write it.",
                                        ChiefType.small, C.textSecondary,
                                    )
                                }
                                // The kept-draft option appears only when the edited draft already
                                // has a security draft.
                                if (view?.how?.securityDraft != null) {
                                    val useDraft: () -> Unit = {
                                        chosen = null
                                        keepDraft = true
                                    }
                                    // The whole row acts as one radio button, so a tap anywhere on
                                    // the card selects the kept draft.
                                    Row(
                                        Modifier.fillMaxWidth()
                                            .selectable(keepDraft, role = Role.RadioButton, onClick = useDraft)
                                            .chiefCard(C)
                                            .padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        RadioButton(
                                            keepDraft, useDraft, Modifier.size(24.dp),
                                            colors = RadioButtonDefaults.colors(
                                                selectedColor = C.accent, unselectedColor = C.lineStrong,
                                            ),
                                        )
                                        Column(Modifier.weight(1f)) {
                                            ChiefText("Chief's draft", ChiefType.uiStrong.at(15f), C.text)
                                            ChiefText("From your words", ChiefType.small, C.textSecondary)
                                        }
                                    }
                                }
                                // Picking a preset clears the kept draft and any accepted written
                                // draft, so only one basis is selected at a time.
                                PresetRows(entries) { entry ->
                                    val pick: () -> Unit = {
                                        chosen = entry.id
                                        keepDraft = false
                                        usedDraft = null
                                        usedVersion = null
                                    }
                                    Box(
                                        Modifier.fillMaxWidth()
                                            .selectable(chosen == entry.id, role = Role.RadioButton, onClick = pick)
                                    ) {
                                        PresetCard(
                                            entry,
                                            chosen == entry.id,
                                            leading = {
                                                RadioButton(
                                                    chosen == entry.id, pick, Modifier.size(24.dp),
                                                    colors = RadioButtonDefaults.colors(
                                                        selectedColor = C.accent, unselectedColor = C.lineStrong,
                                                    ),
                                                )
                                            },
                                            actions = {},
                                        )
                                    }
                                }
                            }
                            ChiefText(
                                "You can change all of this later in the space's Security settings.",
                                ChiefType.small, C.textSecondary,
                            )
                        }
                    }

                    else -> {
                        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                            SpaceScreenHeading("Who's in $title?")
                            // A used written draft wins. Otherwise the line describes the chosen
                            // preset if it is among the loaded entries, and it is null when
                            // nothing matches.
                            val basis = if (usedDraft == null) {
                                entries.firstOrNull { it.id == chosen }?.let { NewSpaceSteps.presetLine(it) }
                            } else {
                                "Chief's draft, from your words"
                            }
                            ChiefText(
                                if (basis != null) "$basis. Add people now, or share the link."
                                else "Add people now, or share the link.",
                                ChiefType.small, C.textSecondary,
                            )
                        }
                        // Toggles whether the Chief is brought into the space.
                        NewCheck(
                            "Bring your Chief",
                            "It answers when someone mentions it, under the settings you just chose.",
                            bringChief,
                        ) { bringChief = it }
                        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                            Eyebrow("Share link")
                            ChiefText(
                                "The space gets its share link when it's made. People on Chief join as members; anyone else chooses to sign up or come in as a guest. Its QR code is on the space's Invite.",
                                ChiefType.small, C.textSecondary,
                            )
                            // Toggles whether someone new must be approved before joining.
                            NewCheck("Ask before someone new joins", null, askBeforeJoin) { askBeforeJoin = it }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                            Eyebrow("People on Chief")
                            val known = chat.contacts
                            when {
                                // Null contacts mean they have not been read yet; the effect above
                                // loads them on entering step 3.
                                known == null -> ChatProgress("Reading the people you know…")
                                known.isEmpty() -> ChiefText(
                                    "No one on Chief you know yet. Invite them by email, or share the link.",
                                    ChiefType.small, C.textSecondary,
                                )
                                else -> {
                                    ChiefField(
                                        peopleQuery, { peopleQuery = it }, "Find people", Modifier.fillMaxWidth(),
                                        singleLine = true, label = "Find people",
                                    )
                                    NewList {
                                        // Only contacts matching the trimmed search are listed;
                                        // invitations already made stay in ticked even when
                                        // hidden.
                                        for (contact in MessageSomeone.matching(known, peopleQuery.trim())) {
                                            // Membership is checked against the parsed list, so an
                                            // id is matched whole and not as part of the joined
                                            // string.
                                            val invited = contact.id in people
                                            NewPersonRow(
                                                contact.name,
                                                contact.organizations.joinToString(", ").ifEmpty { null },
                                                if (invited) "✓ Invited" else "Invite",
                                                { NewSpaceAvatar(contact) },
                                                {
                                                    // Toggles this contact. For example, with people
                                                    // ["a"], tapping "b" stores "a,b", and tapping "a"
                                                    // then stores "b".
                                                    ticked = (if (invited) people - contact.id else people + contact.id)
                                                        .joinToString(",")
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // Agent choices come only from the draft being edited, so a new space
                        // shows no agents section.
                        val offered = view?.agents.orEmpty()
                        if (offered.isNotEmpty()) {
                            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                                Eyebrow("Agents")
                                val picked = agents.split(",").filter { it.isNotEmpty() }
                                for (agent in offered) {
                                    // Checking adds the agent to the picked list and unchecking
                                    // removes it; the result is joined back with commas.
                                    NewCheck(agent, null, agent in picked) { on ->
                                        agents = (if (on) picked + agent else picked - agent).joinToString(",")
                                    }
                                }
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                            Eyebrow("Email")
                            // Autocorrect is turned off so addresses are kept as typed; they are
                            // checked only when create runs.
                            ChiefField(
                                emails,
                                { emails = it },
                                "Their emails, separated by commas",
                                Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Email,
                                ),
                                singleLine = true,
                                label = "Their emails",
                            )
                            ChiefText(
                                "They'll see the space's shared history and new messages, never your other chats.",
                                ChiefType.small, C.textSecondary,
                            )
                        }
                    }
                }
            }

            // A hairline divider between the scrolling steps and the fixed footer.
            Box(
                Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(C.line)
            )
            Column(
                Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The latest problem from create, saving or reopening is shown above the buttons.
                problem?.let { ChatNote(it, NoteTone.WARN) }
                if (view != null) {
                    // Save needs a name and is blocked while acting. On step 2 it also needs the
                    // same basis that Next requires.
                    ChiefButton(
                        save,
                        fullWidth = true,
                        enabled = name.isNotBlank() && (step != 2 || canGoOn) && !spaces.acting,
                    ) { ButtonText("Save") }
                    // Next moves forward when editing a draft. On step 3 only Save remains.
                    if (step < 3) {
                        ChiefButton(
                            {
                                problem = null
                                step += 1
                            },
                            ButtonKind.SECONDARY,
                            fullWidth = true,
                            enabled = canGoOn,
                        ) { ButtonText(NewSpaceSteps.next(step)) }
                    }
                } else {
                    // For a new space one button both advances and, on step 3, creates the space.
                    ChiefButton(
                        {
                            problem = null
                            if (step < 3) step += 1 else create()
                        },
                        fullWidth = true,
                        enabled = canGoOn,
                    ) { ButtonText(NewSpaceSteps.next(step)) }
                }
                // The hint below the button is hidden while the keyboard is open.
                if (step == 3 && view == null && !WindowInsets.isImeVisible) {
                    ChiefText(
                        "The link works as soon as the space is created; skipping invites is fine.",
                        ChiefType.small, C.textSecondary,
                    )
                }
            }
        }
    }
}

/** "What I couldn't do": shown when the draft declined anything or has entries without an account. */
@Composable
fun DraftCouldnt(draft: SecurityDraft) {
    // The colors are read before the early return below.
    val c = Chief.colors
    // Draws nothing when there is neither a declined entry nor an entry without an account.
    if (draft.declined.isEmpty() && draft.noAccount.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1), horizontalAlignment = Alignment.Start) {
        ChiefText("What I couldn't do", style = ChiefType.label, color = c.textMuted)
        // Each declined entry is a pair printed as "first. second"; entries without an account are
        // printed as they stand.
        draft.declined.forEach { (camera, why) ->
            ChiefText("$camera. $why", style = ChiefType.small, color = c.text)
        }
        draft.noAccount.forEach { camera ->
            ChiefText(camera, style = ChiefType.small, color = c.text)
        }
    }
}

/**
 * The draft page of the new-space flow: shows the security Chief drafted for
 * the space, then asks for its name before the draft is passed on.
 */
@Composable
fun NewSpaceDraftPage(
    model: ChatModel,
    name: String,
    hint: String,
    onName: (String) -> Unit,
    problem: String?,
    onBack: () -> Unit,
    onNext: (SecurityDraft) -> Unit,
) {
    // Shows the written draft for the space being made and takes its name. Accepting passes the
    // shown draft to onNext; Back calls onBack, which NewSpaceView uses to close the page.
    val c = Chief.colors
    val space = model.spaces
    // Uses the same status bar, keyboard and navigation bar insets as the form it replaces.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
    ) {
        SpaceScreenHeader("Chief's draft", "Back to New space", onBack)
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.S4, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(Space.S4),
        ) {
            // Passing null for space limits the body to the talk about a space not made yet. The
            // current name and the hint are sent along with every reply and retry.
            SpaceDraftTalkBody(
                security = space.security,
                space = null,
                tellHint = "Nothing is made until you create it.",
                reply = name,
                note = hint,
                card = { draft ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .chiefCard(c)
                            .padding(Space.S4),
                        verticalArrangement = Arrangement.spacedBy(Space.S3),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // The heading follows the name as it is typed, and a blank name reads
                            // as "this space".
                            SpaceScreenHeading(
                                "How ${name.trim().ifEmpty { "this space" }} would work",
                            )
                            // Reminds the user that the draft is only a preview until the space is
                            // created.
                            ChiefText("Not made yet", ChiefType.small, c.textSecondary)
                        }
                        // The facts come first, then the three lists of what is allowed.
                        SecurityFactRows(draft.facts)
                        // The three lists follow the facts, in order: allowed without asking,
                        // allowed after a yes, and not allowed.
                        SecurityList(
                            "Then they can, without asking you",
                            draft.panel.withoutAsking,
                            SecurityTone.CAN,
                        )
                        SecurityList(
                            "Then they can, once you say yes",
                            draft.panel.onceYouSayYes,
                            SecurityTone.ASKS,
                        )
                        SecurityList("Then they can't", draft.panel.cant, SecurityTone.CANT)
                        // Lists what the draft could not cover, and draws nothing if there is
                        // nothing to list.
                        DraftCouldnt(draft)
                        // A non-null blocked text from the preview decides which branch below is
                        // drawn.
                        val blocked = draft.preview?.blocked
                        when {
                            // A blocked preview replaces the name field and the button.
                            blocked != null ->
                                ChatNote(blocked, NoteTone.WARN)
                            else -> {
                        Column(verticalArrangement = Arrangement.spacedBy(Space.S1)) {
                            // The name field edits the form's own name through onName, so the form
                            // shows the same value after the page closes.
                            ChiefText("Name", ChiefType.uiStrong.at(14f), c.text)
                            ChiefField(
                                value = name,
                                onValueChange = onName,
                                placeholder = "Launch plan with Acme",
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                label = "Name",
                            )
                        }
                        // The problem passed in from the form is shown between the name field and
                        // the button.
                        if (problem != null) ChatNote(problem, NoteTone.WARN)
                        // `onNext` receives the draft that was shown.
                        val tell = remember(onNext, draft) { { onNext(draft) } }
                        // Needs a non-blank name and is blocked while the spaces model is acting.
                        ChiefButton(
                            onClick = tell,
                            fullWidth = true,
                            enabled = name.isNotBlank() && !space.acting,
                        ) {
                            ChiefText("Create space", ChiefType.uiStrong, Chief.colors.text)
                        }
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * The talk about a space: what was said, the agent's progress, any problem note, the draft
 * itself and the composer for the next reply. Shows nothing unless the talk is about [space].
 */
@Composable
fun ColumnScope.SpaceDraftTalkBody(
    security: SpaceSecurityModel,
    space: String?,
    tellHint: String,
    reply: String? = null,
    note: String? = null,
    showLines: Boolean = false,
    card: @Composable (SecurityDraft) -> Unit,
) {
    // An empty hint fails the precondition before the talk is read.
    pre(tellHint.isNotEmpty()) { "tellHint must not be empty" }
    val c = Chief.colors
    // Without a talk there is nothing to draw.
    val talk = security.talk ?: return
    // A talk about another space, or about a made space when null is asked for, draws nothing.
    if (talk.space != space) return

    // The composer's text is local to this body and is cleared after each send.
    var text by rememberSaveable { mutableStateOf("") }

    // Everything said is drawn as right-aligned bubbles up to 320dp wide, in the order of
    // talk.said.
    for (said in talk.said) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Messages sent by an agent get a label above them, with the agent's name when one is
            // given, for example "Your agent Ada asked".
            if (said.byAgent) {
                ChiefText(
                    "Your agent${said.agent?.let { " $it" } ?: ""} asked",
                    ChiefType.small.at(12.5f),
                    c.textSecondary,
                )
            }
            ChiefText(
                said.words,
                ChiefType.body.at(15f),
                c.text,
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .background(c.bubble, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }

    // While working, the builder lines so far are listed, followed by a progress row.
    if (talk.working) {
        for (line in talk.lines) {
            BuilderLine(line, interrupted = false)
        }
        ChatProgress("Working…")
    }
    // Try again repeats the request with the same reply and note this body was given.
    talk.problem?.let { problem ->
        ChatNote(
            problem,
            NoteTone.WARN,
            action = "Try again",
            onAction = { security.retry(reply, note) },
        )
    }

    // The draft shows only once work has stopped, so a draft and the progress row never appear
    // together.
    talk.draft?.takeIf { !talk.working }?.let { draft ->
        // The steps that built the draft, above the card.
        if (showLines) {
            for (line in draft.lines) {
                BuilderLine(
                    RunLine(line, RunTone.DONE), interrupted = false,
                )
            }
        }
        // ChiefSays needs a non-empty message, so an empty summary is skipped here.
        if (draft.summary.isNotEmpty()) ChiefSays(draft.summary)
        if (draft.choices.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each choice is a chip; tapping it writes its id to the Chief.
                for (id in draft.choices) {
                    // A choice is sent as its id through the same path as typed text.
                    TagChip(
                        id, false, false,
                        choose = { security.write(space, id, reply, note) },
                    )
                }
            }
        }
        // A draft that sets something gets the caller's card; otherwise only what could not be
        // done is shown.
        if (draft.sets) card(draft) else DraftCouldnt(draft)
    }

    // A pending question from Chief turns the composer into an answer.
    val asking = talk.draft?.question != null
    // The placeholder and label are the same text. Sending is enabled only while the talk is not
    // working.
    SpaceComposer(
        text,
        { text = it },
        if (asking) "Answer Chief" else "Tell Chief what to change",
        if (asking) "Answer Chief" else "Tell Chief what to change",
        tellHint,
        "Send",
        false,
        !talk.working,
        {
            // Writes the typed text with the same reply and note, then clears the field.
            security.write(space, text, reply, note)
            text = ""
        },
    )
}

// Notice shown while Chief is still writing a draft for this space; nothing otherwise.
@Composable
fun StillWriting(security: SpaceSecurityModel, space: String?, open: () -> Unit) {
    // Only a talk for the same space counts; null asks about a space not made yet.
    val talk = security.talk?.takeIf { it.space == space }
    // Nothing is shown unless that talk is still working.
    if (talk == null || !talk.working) return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText("Chief is still writing a draft.", ChiefType.small, Chief.colors.textSecondary,
            Modifier.weight(1f))
        // The quiet button runs open, which NewSpaceView uses to reopen the draft page.
        ChiefButton(open, ButtonKind.QUIET, true, content = { ChiefText("Open the chat") })
    }
}

/**
 * A fixed label describing one step out of three.
 */
private fun newSpaceStepLabel(): String = "one of three steps"
/**
 * The step starts at 1 when there is no view or the view has no name, and at start otherwise.
 */
private fun newSpaceIndexState(view: SpaceDraftView?, start: Int): MutableIntState =
    mutableIntStateOf(if (view?.name == null) 1 else start)
/**
 * Name and purpose start from the view, or empty without one.
 */
private fun newSpaceNameState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.name ?: "")
private fun newSpaceAboutState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.about ?: "")
/**
 * True only when the view's how has the kind "draft".
 */
private fun newSpaceKindState(view: SpaceDraftView?): MutableState<Boolean> =
    mutableStateOf(view?.how?.kind == "draft")
/**
 * Agents are joined with commas, like the form's agents field.
 */
private fun newSpaceAgentsState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.agents?.joinToString(",") ?: "")
private fun newSpaceEmptyState(): MutableState<String> = mutableStateOf("")
private fun <T> newSpaceNullState(): MutableState<T?> = mutableStateOf(null)
/**
 * The preset id is used only when the view's how has the kind "preset".
 */
private fun newSpacePresetState(view: SpaceDraftView?): MutableState<String?> =
    mutableStateOf(view?.how?.takeIf { it.kind == "preset" }?.presetId)
private fun newSpaceFalseState(): MutableState<Boolean> = mutableStateOf(false)
/**
 * Bringing the Chief defaults to true when the view does not say.
 */
private fun newSpaceWithChiefState(view: SpaceDraftView?): MutableState<Boolean> =
    mutableStateOf(view?.withChief ?: true)
/**
 * Asking first defaults to true when the view does not say.
 */
private fun newSpaceAskFirstState(view: SpaceDraftView?): MutableState<Boolean> =
    mutableStateOf(view?.askFirst ?: true)
/**
 * People are stored as their first elements, comma joined.
 */
private fun newSpacePeopleState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.people?.joinToString(",") { it.first } ?: "")
/**
 * Emails are joined with ", ", matching the form field.
 */
private fun newSpaceEmailsState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.emails?.joinToString(", ") ?: "")
/**
 * Takes a new request key from the model each time it is called.
 */
private fun newSpaceRequestKeyState(model: SpacesModel): MutableState<String> =
    mutableStateOf(model.newRequestKey())
/**
 * The org id comes straight from the view, or null.
 */
private fun newSpaceOrgIdState(view: SpaceDraftView?): MutableState<String?> =
    mutableStateOf(view?.orgId)

/** Closes the flow: a review closes itself, a new page opened from the chat returns to it. */
private fun newSpaceCloseAction(
    view: SpaceDraftView?,
    model: SpacesModel,
    go: (Place) -> Unit,
) {
    // For a view, the review is cleared. Otherwise the page is closed, and it returns to
    // Conversations only when newSpaceFromChat was true.
    if (view != null) {
        model.editReview(null)
    } else {
        // Read before closeNew runs, so the value used is the one from before closing.
        val fromChat = model.newSpaceFromChat
        model.closeNew()
        if (fromChat) go(Place.CONVERSATIONS)
    }
}

/**
 * Plain setters and getters over the states built above, one pair per value type.
 */
private fun setNewSpaceIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setNewSpaceText(state: MutableState<String>, value: String) { state.value = value }
private val newSpaceText = { self: MutableState<String> -> self.value }
private fun setNewSpaceFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private val newSpaceFlag = { self: MutableState<Boolean> -> self.value }
private fun setNewSpaceNumber(state: MutableState<Int?>, value: Int?) { state.value = value }
private val newSpaceNumber = { self: MutableState<Int?> -> self.value }
/**
 * The draft talk text has its own getter and setter, matching the pairs above.
 */
private val spaceDraftTalkText = { self: MutableState<String> -> self.value }
private fun setSpaceDraftTalkText(state: MutableState<String>, value: String) { state.value = value }
