/*
 * Draws the People screens of the Access area in Compose: a list of people with a two-sided
 * summary per row, cards that lead to rules, sharing and given access, a page for one person, and
 * a rules page. Screens move by writing model.person or model.page, and a person page leaves
 * through back. Every change is a suspend call on AccessModel launched in a remembered coroutine
 * scope. While a space id or person id sits in model.changing, the matching controls are disabled.
 * A "memory" level first goes through rememberOwnHands and commits only once it is confirmed
 * there.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessLevel
import ai.selrira.chief.client.places.AccessPerson
import ai.selrira.chief.client.places.AccessReach
import ai.selrira.chief.client.places.AccessRule
import ai.selrira.chief.client.places.AccessSummary
import ai.selrira.chief.client.places.AccessView
import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.places.manage.ManageTipNote
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.places.manage.WayChip
import ai.selrira.chief.places.manage.manageTouch
import ai.selrira.chief.places.spaces.EditAgentSheet
import ai.selrira.chief.places.spaces.SpaceLevelWords
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.places.spaces.rememberOwnHands
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * One ask, sent at most once per [id]. While it is on its way the control is
 * disabled; once it went through, the answer replaces the control; a failure
 * shows as a warning note below it.
 */
@Composable
private fun AskOnce(id: String, label: String, ask: suspend () -> String?, textLink: Boolean) {
    // The call to pre states the precondition: the id must be non-empty and the label must have
    // visible text.
    pre(id.isNotEmpty() && label.isNotBlank()) { "someone, and what the ask says" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // All three states are remembered per id, so when this slot shows another id, busy, answer and
    // warning start fresh instead of carrying over.
    var busy by remember(id) { mutableStateOf(false) }
    var done by remember(id) { mutableStateOf<String?>(null) }
    var problem by remember(id) { mutableStateOf<String?>(null) }

    // Taps are ignored while a request is in flight or after an answer arrived, so a double tap
    // sends one ask. An earlier warning is cleared as a new try starts.
    val go: () -> Unit = {
        if (!busy && done == null) {
            busy = true
            problem = null
            scope.launch {
                // The result of ask goes into done. A null result leaves done null, so the control
                // comes back and can be tapped again. A thrown error stores its message as the
                // warning, and busy is reset in both cases.
                runCatching { done = ask() }
                    .onFailure { problem = it.message }
                busy = false
            }
        }
    }

    // Copied into a local val so the null check can smart-cast; done itself is a delegated var.
    val sent = done
    if (sent != null) {
        ChiefText(sent, ChiefType.small.at(13f), color = colors.textSecondary)
    } else if (textLink) {
        Box(
            Modifier.heightIn(min = manageTouch)
                .clickable(enabled = !busy, role = Role.Button, onClick = go),
            contentAlignment = Alignment.CenterStart,
        ) { ChiefText(label, ChiefType.small, color = colors.accentText, maxLines = 1) }
    } else {
        ChiefButton(go, ButtonKind.SECONDARY, true, enabled = !busy) { ButtonText(label) }
    }
    // The warning stays under whichever form is shown until the next tap clears it.
    problem?.let { ChatNote(it, NoteTone.WARN) }
}

/**
 * A segmented level control: a shared border, a filled cell for the current
 * level, one cell per everyday level.
 */
@Composable
private fun LevelSegments(
    level: String?,
    enabled: Boolean,
    description: String,
    onPick: (String) -> Unit,
) {
    // Callers pass null when the space's level is outside EVERYDAY. Then no cell is filled, and
    // every cell can be picked.
    pre(level == null || level in PeopleWords.EVERYDAY) { "an everyday level, or none" }
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Row(
        Modifier.fillMaxWidth().clip(shape).border(Tokens.Border.hairline, colors.lineStrong, shape)
            .semantics { contentDescription = description },
        verticalAlignment = Alignment.Top,
    ) {
        // One equally weighted cell per rung, in EVERYDAY order. Each cell is a radio button whose
        // selected state is the current level.
        for (rung in PeopleWords.EVERYDAY) {
            val current = rung == level
            Box(
                Modifier.weight(1f).heightIn(min = manageTouch)
                    .background(if (current) colors.accentSoft else colors.surface)
                    .clickable(enabled = enabled && !current, role = Role.RadioButton) { onPick(rung) }
                    .semantics { selected = current },
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(
                    PeopleWords.levelName(rung),
                    (if (current) ChiefType.uiStrong else ChiefType.ui).at(14f),
                    color = if (current) colors.accentText else colors.textSecondary,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * One shared space of a person: its level as a segmented control, the
 * sentence for that level, and a line that opens the fuller sheet.
 */
@Composable
private fun SpaceLevelCard(
    space: PersonSpace,
    who: String,
    enabled: Boolean,
    onLevel: (String) -> Unit,
    onOpen: () -> Unit,
) {
    val colors = Chief.colors
    Column(
        Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(PeopleWords.inSpace(space.name), ChiefType.uiStrong.at(15f), color = colors.text)
        // The takeIf keeps the control's precondition: a level outside EVERYDAY shows no filled
        // cell, while the sentence below still gets the raw space.level.
        LevelSegments(
            level = space.level.takeIf { it in PeopleWords.EVERYDAY },
            enabled = enabled,
            description = "How much your Chief does for $who in ${space.name}",
            onPick = onLevel,
        )
        // The sentence is built from the raw level, the person's first name, the space name and
        // the space's own words, so it can describe levels the segments do not offer.
        ChiefText(
            PeopleWords.levelSentence(space.level, who, space.name, space.words),
            ChiefType.small.at(13.5f),
            color = colors.textSecondary,
        )
        ChiefText(PeopleWords.sameForEveryone(space.name), ChiefType.small.at(12.5f), color = colors.textMuted)
        // The whole line is one button, read out as a single description.
        Box(
            Modifier.fillMaxWidth().heightIn(min = manageTouch)
                .clickable(enabled = enabled, role = Role.Button, onClick = onOpen)
                .semantics(mergeDescendants = true) { contentDescription = "Folders or your whole computer: More › (you confirm those yourself)" },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Plain Text takes an AnnotatedString, so only "More ›" gets the accent colour inside
            // the muted line.
            Text(
                buildAnnotatedString {
                    append("Folders or your whole computer: ")
                    withStyle(SpanStyle(color = colors.accentText)) { append("More ›") }
                    append(" (you confirm those yourself)")
                },
                color = colors.textMuted,
                style = ChiefType.small.at(12.5f).text,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// The per-person page
// ---------------------------------------------------------------------------

/**
 * **People -> person**: what their Chief may do in each shared space, what
 * you can ask of theirs, the extra reach they were let, and the footer actions.
 */
@Composable
fun PersonPage(
    model: AccessModel,
    api: ChiefApi,
    person: AccessPerson,
    view: AccessView,
    spaces: SpacesModel,
    tips: ManageTips,
    back: () -> Unit,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val askChief = LocalAskChief.current
    // who is the short form of the person used in every sentence. shared lists the spaces this
    // person has among view.spaces.
    val who = PeopleRules.first(person)
    val shared = PeopleRules.spaces(person, view.spaces)
    // Keyed by person.id, so a warning from one person's page does not show on the next person's
    // page.
    var problem by remember(person.id) { mutableStateOf<String?>(null) }
    // rememberOwnHands reports its failures through the callback, which puts them into the same
    // warning note as the rest of the page.
    val ownHands = rememberOwnHands { problem = it }
    // Holds the id of the space whose fuller sheet is open, or null when no sheet is open.
    var more by remember(person.id) { mutableStateOf<String?>(null) }

    // While more is set, the agent sheet for that space is drawn over the page. Closing it clears
    // more and reloads the model, so changes made in the sheet show up here.
    more?.let { spaceId ->
        EditAgentSheet(
            spaces,
            spaceId,
            "chief",
            "Your Chief",
            close = { more = null; scope.launch { model.reload(api) } },
        )
    }

    // Levels other than "memory" commit at once. The commit launches chooseLevel with the space,
    // the level, the tips and the first name.
    val choose: (PersonSpace, String) -> Unit = { space, level ->
        // The "memory" level waits until the person confirms it on this phone.
        val commit: () -> Unit = { scope.launch { model.chooseLevel(api, space, level, tips, who) } }
        if (level == "memory")
            ownHands(SpaceLevelWords.unlockReason("your Chief", PeopleWords.levelName(level), space.name), commit)
        else commit()
    }

    PeopleSubPage(back = back) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            PersonAvatar(name = person.name, picture = null, size = 44.dp, address = person.email)
            Column(Modifier.weight(1f)) {
                ChiefText(person.name, ChiefType.heading.at(20f), color = colors.text, modifier = Modifier.semantics { heading() })
                // The "you share" line is left out when the person has no shared space.
                if (shared.isNotEmpty()) ChiefText(
                    PeopleWords.youShare(shared.map { it.name }),
                    ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }

        // The model's notice shows as information. This page's own problem shows as a warning
        // below it.
        model.notice?.let { ChatNote(it, NoteTone.INFO) }
        problem?.let { ChatNote(it, NoteTone.WARN) }
        ManageTipNote(tips, Place.PEOPLE)
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
            Eyebrow(PeopleWords.whatTheyCan(who))
            for (space in shared) {
                // A space being changed waits for its answer.
                val canChange = space.id !in model.changing
                SpaceLevelCard(
                    space = space,
                    who = who,
                    enabled = canChange,
                    onLevel = { level -> choose(space, level) },
                    onOpen = { more = space.id },
                )
            }
            // With two or more shared spaces, one choice can set them all.
            if (shared.size >= 2) {
                // A person-wide change is tracked under person.id in model.changing. While it
                // runs, the chips below ignore taps, and the caps and space-only controls are
                // disabled.
                val applyingEverywhere = person.id in model.changing
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                    ChiefText("Same in every space you share", ChiefType.uiStrong.at(14.5f), color = colors.text)
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                        // Only these two levels are offered for all spaces at once. "memory" again
                        // needs confirmation, with a reason that names every space shared with the
                        // person.
                        for (choice in listOf("here", "memory")) {
                            WayChip(PeopleWords.levelName(choice)) {
                                if (!applyingEverywhere) {
                                    val commit: () -> Unit = { scope.launch { model.changeEverySpace(api, person, choice) } }
                                    if (choice == "memory")
                                        ownHands(SpaceLevelWords.unlockReason("your Chief", PeopleWords.levelName(choice), "every space you share with ${person.name}"), commit)
                                    else commit()
                                }
                            }
                        }
                    }
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
            Eyebrow(PeopleWords.whatYouCan(who))
            // Spaces where their Chief lets yours do anything at all.
            val theirReach = shared.filter { space -> space.theirs.any { it.level.level != "off" } }
            if (theirReach.isEmpty()) {
                Column(Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    ChiefText("Nothing yet", ChiefType.uiStrong.at(14.5f), color = colors.text)
                    ChiefText(PeopleWords.onlyThey(who), ChiefType.small, color = colors.textSecondary)
                    // This AskOnce is keyed by person.id. Its state belongs to this spot on the
                    // page, apart from the row's Ask link in the list.
                    AskOnce(person.id, PeopleWords.askMatch(who), { model.askMatch(api, person) }, textLink = false)
                }
            } else {
                ManageList(
                    items = theirReach,
                    itemKey = { it.id },
                ) { space ->
                    ChiefText(PeopleWords.inSpace(space.name), ChiefType.ui.at(14f), color = Chief.colors.text)
                }
            }
        }

        // A missing treatment gives no caps. Caps in state "no_account" are dropped, and the whole
        // section is hidden when none remain.
        val caps = (person.treatment?.caps ?: emptyList()).filter { it.state != "no_account" }
        if (caps.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                Eyebrow(PeopleWords.alsoLet(who))
                // Rows are keyed by reach, so each reach is expected to appear once in the list.
                ManageList(items = caps, itemKey = { it.reach }) { cap ->
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = manageTouch)
                            .clickable(enabled = person.id !in model.changing, role = Role.Button) {
                                // Tapping a cap hands it to changeCap with the tips and the first
                                // name, so the model decides the new state.
                                scope.launch { model.changeCap(api, person, cap, tips, who) }
                            },
                        contentAlignment = Alignment.CenterStart,
                    ) { ChiefText(cap.reach, ChiefType.ui.at(14f), color = Chief.colors.text) }
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
            ChiefText(
                "Changes save as you make them, and show in Activity.",
                ChiefType.small, color = colors.textMuted)
            Box(
                Modifier.heightIn(min = manageTouch)
                    .clickable(role = Role.Button) { askChief(ManageWords.aboutPerson(person.name)) },
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText("Ask Chief to change this ›", ChiefType.small, color = colors.accentText)
            }
            // The label flips with the person's current level; a tap sets the other one.
            val spaceOnly = person.level == AccessLevel.SPACE_ONLY
            Box(
                Modifier.heightIn(min = manageTouch)
                    .clickable(enabled = person.id !in model.changing, role = Role.Button) {
                        scope.launch { toggleSpaceOnly(model, api, person, spaceOnly) }
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(
                    if (spaceOnly) "Take the space-only mark off" else "Mark space only",
                    ChiefType.small, color = colors.textSecondary,
                )
            }
        }
    }
}

@Composable
fun PeopleSubPage(back: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = Chief.colors
    // System back and the Back button both call back, so either way leaves the page once.
    BackHandler(onBack = back)
    Column(
        Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = Tokens.Space.s4, top = Tokens.Space.s2, end = Tokens.Space.s4, bottom = Tokens.Space.s6),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
    ) {
        ChiefButton(
            back,
            ButtonKind.QUIET,
            true,
            modifier = Modifier.semantics { contentDescription = "Back to People" },
        ) { ButtonText("← Back") }
        // The content is laid out with the column's s5 spacing, after the Back button.
        content()
    }
}

// ---------------------------------------------------------------------------
// The list
// ---------------------------------------------------------------------------

@Composable
fun ColumnScope.PeopleList(model: AccessModel, api: ChiefApi, view: AccessView, openShare: () -> Unit) {
    // Shared spaces are worked out per row from the same view, so the list and the person page
    // agree on them.
    val spacesOf: (AccessPerson) -> List<PersonSpace> = { person -> PeopleRules.spaces(person, view.spaces) }

    ManageSection("Your people", view.people.size) {
        // Tapping a row only sets model.person. Showing that person's page is left to whoever
        // reads the model.
        ManageList(view.people, itemKey = { it.id }) { person ->
            PersonRow(
                person = person,
                list = spacesOf(person).map { it.name },
                summary = PeopleRules.summary(person, view.spaces),
                ask = { model.askAbout(api, person) },
                onClick = { model.person = person },
            )
        }
    }

    // The same cards as in PeopleCardsOnly, placed below the people list.
    PeopleCards(
        rules = model.rules,
        grants = view.grants.size,
        onRules = { model.page = PeoplePage.Rules },
        openShare = openShare,
        onGave = { model.page = PeoplePage.Gave },
    )
}

/**
 * One person as two one-sided lines: what they can ask your Chief and what
 * you can ask theirs, plus the spaces you share.
 */
@Composable
private fun PersonRow(
    person: AccessPerson,
    list: List<String>,
    summary: AccessSummary,
    ask: suspend () -> String?,
    onClick: () -> Unit,
) {
    val colors = Chief.colors
    val who = PeopleRules.first(person)
    // These strings are not drawn. They make up the row's spoken description, joined with ". "
    // after the name.
    val theyLine = "They can ask your Chief: ${summary.theyCanAsk.levelName}, ${summary.theyCanAsk.where}"
    // When the summary is one-sided, the second line says the person is not on, instead of naming
    // a level and a place.
    val youLine = if (summary.oneSided) "You can ask their Chief: ${PeopleWords.notOn(who)}"
        else "You can ask their Chief: ${summary.youCanAsk.levelName}, ${summary.youCanAsk.where}"
    ManageRow(
        title = person.name,
        subtitle = list.joinToString(", ").takeIf { it.isNotEmpty() },
        leading = { PersonAvatar(name = person.name, picture = null, size = 36.dp, address = person.email) },
        trailing = { ManageChevron() },
        titleStyle = ChiefType.uiStrong,
        described = listOf(person.name, theyLine, youLine).joinToString(". "),
        lines = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    ChiefText("They can ask your Chief", ChiefType.small.at(12f), color = colors.textMuted, maxLines = 1)
                    ReachLine(summary.theyCanAsk)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    ChiefText("You can ask their Chief", ChiefType.small.at(12f), color = colors.textMuted, maxLines = 1)
                    if (summary.oneSided) {
                        ChiefText(PeopleWords.notOn(who), ChiefType.small.at(13f), color = colors.textSecondary)
                        // The Ask link is keyed by person.id, so each row keeps its own sent or
                        // failed state.
                        AskOnce(person.id, "Ask", ask, textLink = true)
                    } else ReachLine(summary.youCanAsk)
                }
            }
        },
        titleLines = 1,
        onClick = onClick,
    )
}

/** A reach under its label: the level chip, then where it applies. */
@Composable
private fun ReachLine(reach: AccessReach) {
    // FlowRow lets the place wrap under the chip when the column is narrow.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The chip is fed an AgentLevel built from the reach's level and its display name.
        LevelChip(AgentLevel(reach.level, reach.levelName, ""), null)
        ChiefText(reach.where, ChiefType.small.at(13f), color = Chief.colors.textSecondary)
    }
}

/** The People cards without the list above them. */
@Composable
fun PeopleCardsOnly(model: AccessModel, view: AccessView, openShare: () -> Unit) {
    PeopleCards(
        rules = model.rules,
        grants = view.grants.size,
        onRules = { model.page = PeoplePage.Rules },
        openShare = openShare,
        onGave = { model.page = PeoplePage.Gave },
    )
}

/**
 * The cards below the people: your rules (when loaded), what your Chief may
 * share, and the access you gave.
 */
@Composable
private fun PeopleCards(
    rules: List<AccessRule>?,
    grants: Int,
    onRules: () -> Unit,
    openShare: () -> Unit,
    onGave: () -> Unit,
) {
    // Each triple is a title, a subtitle and a tap action. The rules card is added only once rules
    // are loaded, so two cards show before that.
    val items = buildList<Triple<String, String, () -> Unit>> {
        if (rules != null) {
            // The count is appended only when there are rules. For example, three rules give "Your
            // rules · 3", with the first rule's words in curly quotes below it. An empty list
            // gives "Your rules" and "None yet".
            add(Triple(
                if (rules.isEmpty()) "Your rules" else "Your rules · ${rules.size}",
                rules.firstOrNull()?.let { "“${it.words}”" } ?: "None yet",
                onRules,
            ))
        }
        add(Triple(
            "What your Chief may share",
            "Your own words, read by your agents",
            openShare,
        ))
        // Same pattern for grants: 0 gives "Access you gave", and 2 gives "Access you gave · 2".
        add(Triple(
            if (grants == 0) "Access you gave" else "Access you gave · $grants",
            "Requests you allowed, and until when",
            onGave,
        ))
    }
    // Rows are keyed by title, and the titles of the three cards always differ.
    ManageList(items, itemKey = { it.first }) { (title, subtitle, onClick) ->
        ManageRow(
            title = title,
            subtitle = subtitle,
            onClick = onClick,
            trailing = { ManageChevron() },
        )
    }
}

// ---------------------------------------------------------------------------
// Rules, in your own words
// ---------------------------------------------------------------------------

/** The Access destination for a person's standing rules. */
@Composable
fun ColumnScope.RulesBody(
    rules: List<AccessRule>,
    changing: Set<String>,
    change: (AccessRule, String) -> Unit,
) {
    ChiefText(
        "Your rules",
        ChiefType.heading.at(20f),
        color = Chief.colors.text,
        modifier = Modifier.semantics { heading() },
    )
    // With no rules, the explanation replaces the list, and the early return keeps an empty list
    // from being drawn.
    if (rules.isEmpty()) {
        ManageEmptyLine(
            "None yet. Tell your Chief how you want to be asked (\"tell me whenever this page is used\") and it keeps it here, with your words.",
        )
        return
    }
    // A rule whose id is in changing is shown disabled. Any action from its row goes to change
    // along with that rule.
    ManageList(rules) { rule ->
        RuleRow(rule, rule.id !in changing) { action -> change(rule, action) }
    }
}
