/*
 * Draws the Projects tab in Compose. ProjectsPlace reads the route held by ProjectsModel and picks
 * one page, and the flash line is drawn over whichever page shows. The parts read shared state
 * from the same model: the project list, the ticked suggestion ids in selected, the open project,
 * and the busy set of string keys. Most user actions go through model.act { ... } with the model
 * as receiver; the "More" paging buttons and Why go through scope.launch. A button is disabled
 * while its key is in busy. Keys include "add", "note", "more-lines", "file-all", project ids,
 * suggestion ids, "line:" plus a line id, and a session's readingKey.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CollaboratorSuggestion
import ai.selrira.chief.client.places.LineSources
import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectReview
import ai.selrira.chief.client.places.ProjectSession
import ai.selrira.chief.client.places.ProjectSuggestion
import ai.selrira.chief.client.places.ProjectsRead
import ai.selrira.chief.client.places.SuggestionChoice
import ai.selrira.chief.client.places.TakeawayAction
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.PullToRefreshBox
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Room kept at the foot of a page for the flash line, and for the bulk strip. */
internal val FLASH_ROOM = 88.dp
internal val BULK_ROOM = 132.dp

/**
 * The Projects tab: the list, a project's page and its edit form, the unfiled sessions, the card
 * about you, the settings and the add page, with the flash line over them.
 */
@Composable
fun ProjectsPlace(memory: MemoryModel, scope: CoroutineScope) {
    // Every page below reads and writes this one ProjectsModel, so state set on one page, such as
    // selected or busy, is seen by the others.
    val model = memory.projects
    val colors = Chief.colors
    // Keyed on the route, so readIfNeeded runs again on every move between pages, including the
    // move back to the list, where the route is null.
    LaunchedEffect(model.route) { model.readIfNeeded() }
    // Back is only intercepted on an inner page. On the list the route is null, the handler is
    // disabled, and back leaves the tab as usual.
    BackHandler(model.route != null) { model.back() }
    // The outer Box lets the flash line and the bulk strip align to the bottom over whatever page
    // is drawn.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The route and opened project are copied into locals so the null and type checks in the
        // when below hold for the branch they pick.
        val route = model.route
        val opened = model.opened
        // Branch order matters: the edit test must come before the plain Project test, or an
        // editing project would show its page instead of the form. Any route not named here falls
        // to the add page.
        when {
            route == null -> {
                // Ticking any suggestion puts the list into choosing mode, which also brings up
                // the bulk strip below.
                val choosing = model.selected.isNotEmpty()
                PullToRefreshBox(isRefreshing = model.refreshing, onRefresh = { model.refresh() }) {
                    PlacePage(
                        place = Place.PROJECTS,
                        action = PlaceAction("Add a project", ChiefIcon.PLUS, ButtonKind.PRIMARY) { model.openAdd() },
                        more = listOf(
                            PlaceAction("Unfiled sessions") { model.act { openUnfiled() } },
                            PlaceAction("About you") { model.act { openAboutYou() } },
                            PlaceAction("Settings") { model.act { openSettings() } },
                        ),
                    ) {
                        // The anchor lambda gives every row a plain Modifier, and true turns on
                        // row animation.
                        ProjectsListPage(choosing, model, { Modifier }, true)
                    }
                }
                // Drawn after the refresh box inside the same Box, so the strip sits over the foot
                // of the list rather than scrolling with it.
                if (choosing) BulkStrip(model, Modifier.align(Alignment.BottomCenter))
            }
            // The edit form needs both the editing flag and a loaded project. With editing set but
            // opened still null, the next branch shows the project page instead.
            route is ProjectsRoute.Project && model.editing && opened != null -> EditPage(model, opened)
            route is ProjectsRoute.Project -> PullToRefreshBox(isRefreshing = model.refreshing, onRefresh = { model.refresh() }) {
                MemoryColumn { ProjectPageColumnContent(model, scope, memory, colors) }
            }
            route is ProjectsRoute.Unfiled -> PullToRefreshBox(isRefreshing = model.refreshing, onRefresh = { model.refresh() }) {
                MemoryColumn { UnfiledPageContent(model, scope, colors) }
            }
            // The About you and Settings pages have no pull-to-refresh, unlike the project and
            // unfiled pages.
            route is ProjectsRoute.AboutYou -> AboutYouPage(model)
            route is ProjectsRoute.Settings -> MemoryColumn { SettingsPageBody(model, colors) }
            else -> AddPage(model)
        }
        // Placed last in the Box so the flash line draws above the page.
        model.flash?.let { flash ->
            LaunchedEffect(flash.id) {
                delay(8_000)
                // Clears only if the same flash still shows, so a timer can never wipe a newer
                // flash that replaced it during the delay.
                if (model.flash?.id == flash.id) model.flash = null
            }
            Box(Modifier.align(Alignment.BottomCenter).padding(Tokens.Space.s4)) { FlashLine(model, flash) }
        }
    }
}

/** What a project action came to, with Undo where it can be taken back. */
@Composable
private fun FlashLine(model: ProjectsModel, flash: ProjectsFlash) {
    // Each flash tone maps to exactly one note tone. OK becomes the plain tone, not a tone of its
    // own.
    val tone = when (flash.tone) {
        FlashTone.OK -> MemoryNoteTone.PLAIN
        FlashTone.INFO -> MemoryNoteTone.INFO
        FlashTone.WARN -> MemoryNoteTone.WARN
        FlashTone.BAD -> MemoryNoteTone.BAD
    }
    // Only a successful action gets the check mark; INFO, WARN and BAD all use the info icon.
    val icon = if (flash.tone == FlashTone.OK) ChiefIcon.CHECK else ChiefIcon.INFO
    // The note's button is Undo only when the flash carries an undo. Undo runs through act, while
    // Dismiss just clears the flash in place.
    if (flash.undo != null) {
        MemoryNote(flash.text, tone, icon, "Undo") { model.act { undo() } }
    } else {
        MemoryNote(flash.text, tone, icon, "Dismiss") { model.flash = null }
    }
}

/** The ticked suggestions' choices, all at once. */
@Composable
private fun BulkStrip(model: ProjectsModel, modifier: Modifier) {
    // Plain remember, so the open state of the Add to… menu lasts only while the strip is in
    // composition.
    val menu = remember { mutableStateOf(false) }
    // Only tracked projects that have a page can receive suggestions, as id and title pairs. When
    // there are none, the Add to… button is disabled.
    val targets = model.list.value?.tracked.orEmpty().filter { it.hasPage }.map { it.id to it.title }
    Column(
        modifier.fillMaxWidth().background(Chief.colors.bg).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // The count is the size of model.selected, the same set each suggestion row toggles.
        ChiefText("${model.selected.size} chosen", ChiefType.small, Chief.colors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // An action object is built and then invoked with the model as receiver inside act.
            ChiefButton({ model.act { ChooseTrackAction()(this) } }, ButtonKind.PRIMARY, true) { ButtonText("Add as projects") }
            Box {
                ChiefButton({ menu.value = true }, ButtonKind.SECONDARY, true, enabled = targets.isNotEmpty()) { ButtonText("Add to…") }
                // The menu's items come from BulkMenuItems, which is given the targets, the model
                // and the menu state itself.
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }, content = BulkMenuItems(targets, model, menu))
            }
            // Sets aside every ticked suggestion in one call.
            ChiefButton({ model.act { dismissSelected() } }, ButtonKind.QUIET, true) { ButtonText("Set aside") }
        }
    }
}

// ── Small parts ──────────────────────────────────────────────────────────

/** The small spinner beside a button that is sending. */
@Composable
fun Spinner() {
    // Sized to 16 dp with a 2 dp stroke so it fits in a button row beside the buttons.
    CircularProgressIndicator(Modifier.size(16.dp), color = Chief.colors.textMuted, strokeWidth = 2.dp)
}

/** A quiet line of words under a part. */
@Composable
fun ProjectsCaption(text: String) {
    ChiefText(text, ChiefType.small, Chief.colors.textSecondary)
}

/** Words that stand in a card's place. */
@Composable
fun CardWords(text: String) {
    ChiefText(text, ChiefType.body, Chief.colors.textSecondary)
}

/** A field's name and, under it, what goes in it. */
@Composable
fun FieldLabel(title: String, hint: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        ChiefText(title, ChiefType.uiStrong, Chief.colors.text)
        if (hint != null) ChiefText(hint, ChiefType.small, Chief.colors.textSecondary)
    }
}

/** A read again that failed, shown above what was read before, with Try again. */
@Composable
fun ReadAgainFailed(failure: ChiefError?, kept: String, retry: () -> Unit) {
    // Draws nothing when the last read again succeeded, so callers can place it unconditionally.
    if (failure == null) return
    // Trailing full stops are trimmed from the error text so the sentence doesn't get two: a
    // message "Timed out." reads "(Timed out)".
    MemoryNote(
        "Chief couldn't read it again (${failure.message.trimEnd('.')}), so this is $kept.",
        MemoryNoteTone.WARN,
        ChiefIcon.ALERT,
        "Try again",
        retry,
    )
}

/** One choice among several, as a radio row. */
@Composable
fun Choice(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The whole row is the tap target, at least the token target height, and carries the radio
    // button role for accessibility.
    Row(
        Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
            .clickable(role = Role.RadioButton, enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // onClick is null so the radio button takes no taps of its own and the row handles them
        // once.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        // Disabled choices keep their layout but turn to muted text.
        ChiefText(label, ChiefType.ui, if (enabled) Chief.colors.text else Chief.colors.textMuted)
    }
}

/** One entry of a drop-down menu. */
@Composable
fun MenuChoice(label: String, onClick: () -> Unit) {
    DropdownMenuItem(text = { ChiefText(label, ChiefType.ui, Chief.colors.text) }, onClick = onClick)
}

/** A project's repositories (false) and folders (true), one chip each. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Chips(leaves: List<Pair<String, Boolean>>, open: ((String) -> Unit)?) {
    // Chips wrap onto new lines as the width runs out, with small gaps both ways.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
        for ((leaf, folder) in leaves) {
            Row(
                Modifier.heightIn(min = 32.dp).then(if (open != null) Modifier.clickable(role = Role.Button) { open(leaf) } else Modifier),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The boolean picks the icon: true draws a folder and false draws the git mark.
                ChiefIconView(if (folder) ChiefIcon.FOLDER else ChiefIcon.GIT, Chief.colors.textMuted, Tokens.Size.iconSmall)
                ChiefText(leaf, ChiefType.small, Chief.colors.textSecondary)
            }
        }
    }
}

/**
 * One line of what Chief knows (or of your card), with Correct and Withdraw when [editable].
 * [was] is the wording it replaced; [onEdit] gets the new words and an acknowledgement to call
 * once they are taken.
 */
@Composable
fun LineRow(
    id: String,
    text: String,
    date: String,
    icon: ChiefIcon,
    editable: Boolean,
    busy: Boolean,
    removedNote: String,
    keepLabel: String,
    editLimit: Int,
    onRemove: () -> Unit,
    was: String?,
    sources: LineSources?,
    onEdit: (String, () -> Unit) -> Unit,
    tag: String? = null,
) {
    val colors = Chief.colors
    // All three states are saveable and keyed on the line id, so they survive recreation and reset
    // when the slot shows a different line.
    var editing by rememberSaveable(id) { mutableStateOf(false) }
    var withdrawing by rememberSaveable(id) { mutableStateOf(false) }
    // The draft starts as the shown text and is reset to it on Correct and on Cancel, so a stale
    // draft never carries over.
    var draft by rememberSaveable(id) { mutableStateOf(text) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
            ChiefIconView(icon, colors.textMuted, Tokens.Size.iconSmall)
            ChiefText(text, ChiefType.body, colors.text, Modifier.weight(1f))
            if (tag != null) LineChangeTag(tag)
        }
        // The replaced wording, when given, shows under the current text.
        if (was != null) ChiefText("Was: $was", ChiefType.small, colors.textMuted)
        LineSourceCaption(sources, date)
        // Editing takes precedence over withdrawing. The Correct and Withdraw buttons show only
        // when neither is open, and a line that isn't editable shows no buttons at all.
        when {
            editing -> {
                // Input past editLimit is refused, not cut. With a limit of 2000, typing a 2001st
                // character leaves the draft as it was.
                MemoryEditor(draft, { if (it.length <= editLimit) draft = it }, "In your words", 64.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                    ChiefButton(
                        { onEdit(draft.trim()) { editing = false } },
                        ButtonKind.SECONDARY, true,
                        enabled = draft.isNotBlank() && draft.trim() != text && !busy,
                    ) { ButtonText("Save correction") }
                    // Cancel closes the editor and restores the draft to the current text.
                    ChiefButton({ editing = false; draft = text }, ButtonKind.QUIET, true) { ButtonText("Cancel") }
                    if (busy) Spinner()
                }
            }
            withdrawing -> {
                ChiefText(removedNote, ChiefType.small, colors.textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                    // The confirm state closes before onRemove runs, so the row returns to its
                    // plain buttons while the removal is in flight.
                    ChiefButton({ withdrawing = false; onRemove() }, ButtonKind.DANGER, true, enabled = !busy) { ButtonText("Withdraw") }
                    // An empty keepLabel falls back to "Cancel".
                    ChiefButton({ withdrawing = false }, ButtonKind.QUIET, true) { ButtonText(keepLabel.ifEmpty { "Cancel" }) }
                    if (busy) Spinner()
                }
            }
            // Both buttons are disabled while busy, so a new edit or withdrawal can't start during
            // one that is sending.
            editable -> Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefButton({ draft = text; editing = true }, ButtonKind.QUIET, true, enabled = !busy) { ButtonText("Correct") }
                ChiefButton({ withdrawing = true }, ButtonKind.QUIET, true, enabled = !busy) { ButtonText("Withdraw") }
            }
        }
    }
}

// ── The list page's parts ────────────────────────────────────────────────

/** The notes at the top: the card about you, and what the last highlight says. */
@Composable
fun TopNotes(model: ProjectsModel, modifier: Modifier) {
    // The highlight caption appears only when the last highlight has words; the About you row
    // always shows.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        model.highlight?.words?.let { ProjectsCaption(it) }
        // A one-item list of Unit is used only to draw the single About you row in list styling.
        ManageList(listOf(Unit)) {
            ManageRow(
                "About you",
                "What Chief knows about you, on the card it keeps",
                leading = { Glyph(ChiefIcon.PERSON, size = 32.dp) },
                trailing = { ManageChevron() },
            ) { model.act { openAboutYou() } }
        }
    }
}

/** How many sessions are in no project, opening the unfiled page. */
@Composable
fun UnfiledLine(model: ProjectsModel) {
    // Nothing is shown until the unfiled count is read, and nothing when it is zero.
    val count = model.unfiled ?: return
    if (count.n == 0) return
    // The count object is the list's only item, and unfiledWords turns it into the row title.
    ManageList(listOf(count)) {
        ManageRow(
            ProjectWords.unfiledWords(it),
            "File them under a project, or keep them out",
            leading = { Glyph(ChiefIcon.FOLDER, size = 32.dp) },
            trailing = { ManageChevron() },
        ) { model.act { openUnfiledLine() } }
    }
}

/** Your tracked projects. */
@Composable
fun YourProjects(
    model: ProjectsModel,
    data: ProjectsRead,
    matched: Map<String, ProjectSuggestion>,
    anchor: (String) -> Modifier,
    animate: Boolean,
) {
    // The section's count is the number of tracked projects, including any without a page.
    val tracked = data.tracked
    ManageSection("Your projects", count = tracked.size) {
        // With no tracked project, the section shows an empty line whose action opens the add
        // page.
        if (tracked.isEmpty()) {
            ManageEmptyLine(
                "No projects yet. Add one, or take one Chief suggests below.",
                EmptyAction("Add a project", ButtonKind.SECONDARY, ChiefIcon.PLUS) { model.openAdd() },
            )
        } else {
            // The row lambda is built once and applied to each tracked project, with rows keyed by
            // project id.
            val row = YourProjectsRow(model, matched, anchor, animate)
            ManageList(tracked, { it.id }) { p -> row(p) }
        }
    }
}

/** One tracked project, and the repository Chief suggests adding to it. */
@Composable
fun TrackedRow(model: ProjectsModel, p: MemoryProject, suggestion: ProjectSuggestion?, modifier: Modifier, animate: Boolean) {
    // The second line comes from the summaries map by project id. A project with no summary passes
    // null to summaryWords.
    ManageRow(
        p.title,
        ProjectDisplay.summaryWords(model.summaries[p.id]),
        modifier = modifier,
        leading = { ProjectsPagesFolderGlyph() },
        trailing = { ManageChevron() },
        under = if (suggestion == null) null else ({
            ChiefText(
                "Chief suggests adding ${ProjectDisplay.suggestionTitle(suggestion)} (${ProjectDisplay.suggestionCounts(suggestion)})",
                ChiefType.small, Chief.colors.textSecondary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Both buttons key their busy check on the suggestion's id, not the project's, so
                // other rows stay usable.
                ChiefButton({ model.act { matchBoxAddSuggestion(suggestion, p) } }, ButtonKind.SECONDARY, true, enabled = suggestion.id !in model.busy) { ButtonText("Add") }
                ChiefButton({ model.act { matchBoxDismissSuggestion(suggestion, p) } }, ButtonKind.QUIET, true, enabled = suggestion.id !in model.busy) { ButtonText("Set aside") }
            }
        }),
    ) { if (p.hasPage) model.act { openProject(p) } }
}

/** A tracked project a suggestion may be added to. */
class SuggestionTarget(val key: String, val name: String)

/** What Chief suggests: repositories and sessions that read alike. */
@Composable
fun ChiefSuggests(
    model: ProjectsModel,
    data: ProjectsRead,
    matched: Map<String, ProjectSuggestion>,
    anchor: (String) -> Modifier,
    animate: Boolean,
) {
    /**
     * The section is absent until suggestions are read.
     */
    val read = model.suggestions.value ?: return
    /**
     * Suggestions already matched to a tracked project show on that project's row, so they are
     * left out here. If every suggestion is matched, the section is hidden.
     */
    val paired = matched.values.map { it.id }.toSet()
    val shown = read.suggestions.filter { it.id !in paired }
    if (shown.isEmpty()) return
    /**
     * Only tracked projects with a page are offered as targets for Add to….
     */
    val targets = data.tracked.filter { it.hasPage }.map { SuggestionTarget(it.id, it.title) }
    /**
     * The matched suggestions are passed down to each item as a list of nullable values.
     */
    val tracked: List<ProjectSuggestion?> = matched.values.toList()
    ManageSection("Chief suggests", count = shown.size) {
        ManageList(shown, { it.id }) { s -> ChiefSuggestsItem(model, targets, tracked, anchor, animate, s) }
    }
}

/** One suggestion: add it as a project, add it to one of yours, or set it aside. */
@Composable
fun SuggestionRow(
    model: ProjectsModel,
    s: ProjectSuggestion,
    targets: List<SuggestionTarget>,
    tracked: List<ProjectSuggestion?>,
    modifier: Modifier,
    animate: Boolean,
) {
    val colors = Chief.colors
    // A suggestion is working while its own id is in busy, and that disables all of its buttons.
    val working = s.id in model.busy
    // The Add to… menu state is kept per row.
    var menu by remember { mutableStateOf(false) }
    val ticked = s.id in model.selected
    ManageRow(
        ProjectDisplay.suggestionTitle(s),
        ProjectDisplay.suggestionCounts(s),
        modifier = modifier,
        leading = {
            ChiefIconView(if (ticked) ChiefIcon.CHECK_CIRCLE else ChiefIcon.SPARKLE, if (ticked) colors.accentText else colors.textMuted)
        },
        longPress = { model.selected = if (ticked) model.selected - s.id else model.selected + s.id },
        lines = {
            s.why?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
            if (s.name == null && !s.isRepository) ChiefText(ProjectDisplay.unnamedWords(s.naming), ChiefType.small, colors.textMuted)
        },
        under = {
            val pending = s.pending
            if (pending != null) {
                // A pending suggestion is one whose choice is recorded but not yet finished. Its
                // failure text shows if it has one, otherwise the waiting line, and Finish
                // replaces the usual buttons.
                ChiefText(
                    pending.failure ?: "Your choice is kept; Chief hasn't finished it yet.",
                    ChiefType.small, colors.warning,
                )
                ChiefButton({ model.act { finishPendingSuggestion(s) } }, ButtonKind.SECONDARY, true, enabled = !working) { ButtonText("Finish") }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                    // The prefilled name comes from ProjectMatch.prefill. When that is empty, the
                    // suggestion's display title is used, so tracking always gets a name.
                    ChiefButton({ model.act { trackSuggestion(s, ProjectMatch.prefill(s).ifEmpty { ProjectDisplay.suggestionTitle(s) }) } }, ButtonKind.SECONDARY, true, enabled = !working) {
                        ButtonText("Add as a project")
                    }
                    Box {
                        ChiefButton({ menu = true }, ButtonKind.QUIET, true, enabled = !working && targets.isNotEmpty()) { ButtonText("Add to…") }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            for (target in targets) {
                                MenuChoice("Add to ${target.name}") {
                                    // The menu closes before the action starts, so it doesn't stay
                                    // open during the request.
                                    menu = false
                                    model.act { addSuggestion(s, target.key) }
                                }
                            }
                        }
                    }
                    ChiefButton({ model.act { dismissSuggestion(s) } }, ButtonKind.QUIET, true, enabled = !working) { ButtonText("Set aside") }
                    if (working) Spinner()
                }
            }
        },
    ) { model.selected = if (ticked) model.selected - s.id else model.selected + s.id }
}

/** People Chief suggests you work with. */
@Composable
fun BringIn(model: ProjectsModel) {
    // The section is hidden until collaborators are read and while the read holds no suggestions.
    val read = model.collaborators.value ?: return
    if (read.suggestions.isEmpty()) return
    ManageSection("People you work with", count = read.suggestions.size) {
        ProjectsCaption(read.caption)
        // Rows are keyed by each person's key and built by CollaboratorRowItem from the model and
        // the whole read.
        ManageList(read.suggestions, { it.key }, row = CollaboratorRowItem(model, read))
    }
}

/** One suggested collaborator and its choices. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CollaboratorRow(model: ProjectsModel, person: CollaboratorSuggestion, invites: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        ChiefText(person.line, ChiefType.ui, Chief.colors.text)
        person.sub?.let { ChiefText(it, ChiefType.small, Chief.colors.textSecondary) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // Each person's actions are disabled while that person's key is in busy.
            CollaboratorActions(invites, model, person, person.key in model.busy)
        }
    }
}

// ── A project's page parts ───────────────────────────────────────────────

/** What Chief knows of the open project, line by line. */
@Composable
fun Knows(model: ProjectsModel, scope: CoroutineScope) {
    // Its content depends on the state of model.lines.
    ManageSection("What Chief knows") {
        when (val load = model.lines) {
            // Idle and Loading both show the loading row, so nothing flashes empty before the
            // first read starts.
            MemoryLoad.Idle, MemoryLoad.Loading -> MemoryLoadingRow("Reading what Chief knows…")
            is MemoryLoad.Failed -> MemoryNote(load.error.message, MemoryNoteTone.WARN, ChiefIcon.ALERT, "Try again") { model.refresh() }
            is MemoryLoad.Loaded -> {
                // The "got-it" busy key covers the seen note's button.
                val page = load.loaded
                page.seen?.let { seen ->
                    ProjectSeenNote(seen, "got-it" in model.busy) { model.act { projectGotIt() } }
                }
                if (page.lines.isEmpty()) {
                    // An empty but loaded page shows the caption instead of an empty list.
                    ProjectsCaption("Chief knows nothing of this project yet. It learns from the sessions filed here.")
                } else {
                    // Lines without a lineId fall back to their text as the row id, only to key
                    // saved state. Such lines are not editable, so neither Correct nor Withdraw is
                    // offered.
                    ManageList(page.lines) { line ->
                        LineRow(
                            id = line.lineId ?: line.text,
                            text = line.text,
                            date = ProjectDisplay.lineDate(line),
                            icon = if (line.corrected) ChiefIcon.PERSON else ChiefIcon.MEMORY,
                            editable = line.lineId != null,
                            busy = "line:${line.lineId}" in model.busy,
                            removedNote = "Chief no longer knows it, and won't write it again.",
                            keepLabel = "Keep it",
                            editLimit = 2000,
                            onRemove = { model.act { reviewLine(line, TakeawayAction.WITHDRAW) } },
                            was = null,
                            sources = line.sources,
                            onEdit = { text, ack -> model.act { if (reviewLine(line, TakeawayAction.CORRECT, text)) ack() } },
                            tag = LineChangeWords.tag(line.change),
                        )
                    }
                }
                // More shows while the page has a cursor. It loads through scope.launch rather
                // than act and is disabled while "more-lines" is busy.
                if (page.cursor != null) {
                    ChiefButton({ scope.launch { model.moreLines() } }, ButtonKind.SECONDARY, true, enabled = "more-lines" !in model.busy) {
                        ButtonText("More")
                    }
                }
            }
        }
    }
}

/** The sessions filed under the open project, each movable elsewhere. */
@Composable
fun Sessions(model: ProjectsModel, read: ProjectsRead?, opened: MemoryProject, scope: CoroutineScope) {
    // names covers every tracked project, for naming where a session is. projects keeps only those
    // with a page, as the places a session can move to.
    val names = read?.tracked.orEmpty().associate { it.id to it.title }
    val projects = read?.tracked.orEmpty().filter { it.hasPage }.map { it.id to it.title }
    ManageSection("Sessions") {
        when (val load = model.sessions) {
            MemoryLoad.Idle, MemoryLoad.Loading -> MemoryLoadingRow("Reading its sessions…")
            is MemoryLoad.Failed -> MemoryNote(load.error.message, MemoryNoteTone.WARN, ChiefIcon.ALERT, "Try again") { model.refresh() }
            is MemoryLoad.Loaded -> {
                // A failed read again keeps the earlier sessions on screen, with a warning above
                // them.
                ReadAgainFailed(model.sessionsFailure, "the sessions as shown before") { model.refresh() }
                if (load.loaded.isEmpty()) {
                    // The empty words depend on whether more pages remain and whether paging has
                    // begun, choosing between the two sentences given.
                    CardWords(ProjectWords.emptyPage(model.sessionsCursor != null, model.sessionsPaged, "No session is filed here yet.", "No older sessions."))
                } else {
                    // Sessions are keyed by readingKey, the same key MoveDialog checks in busy.
                    ManageList(load.loaded, { it.readingKey }) { session -> SessionRow(model, session, names, projects, opened.id) }
                }
                if (model.sessionsCursor != null) {
                    // More is disabled while "more-sessions" is busy, so pages aren't requested
                    // twice.
                    ChiefButton({ scope.launch { model.loadMoreSessions() } }, ButtonKind.SECONDARY, true, enabled = !model.busy.contains("more-sessions")) {
                        MoreSessionsLabel(model)
                    }
                }
            }
        }
    }
}

/** One session, opening the dialog that moves it. */
@Composable
private fun SessionRow(model: ProjectsModel, session: ProjectSession, names: Map<String, String>, projects: List<Pair<String, String>>, current: String) {
    // The move dialog's open state is kept per row with remember.
    var moving by remember { mutableStateOf(false) }
    ManageRow(
        ProjectDisplay.promptOf(session),
        ProjectDisplay.sessionWords(session),
        titleLines = 2,
        trailing = { ManageChevron() },
    ) { if (session.fileable) moving = true }
    // The dialog's close callback is the only way the moving flag returns to false.
    if (moving) MoveDialog(model, session, names, projects, current) { moving = false }
}

/** Moves one session's day, or the whole session, to another project or to none. */
@Composable
fun MoveDialog(
    model: ProjectsModel,
    session: ProjectSession,
    names: Map<String, String>,
    projects: List<Pair<String, String>>,
    current: String,
    close: () -> Unit,
) {
    val colors = Chief.colors
    // The choice starts at the session's current project, so Move stays disabled until a different
    // place is picked. On the unfiled page current is "", so any pick enables it.
    val chosen = remember { mutableStateOf(current) }
    val whole = remember { mutableStateOf(false) }
    // While this session's readingKey is busy, Move is disabled.
    val pending = session.readingKey in model.busy
    ChiefSheet(title = "Move to…", onDismiss = close) {
        Column(Modifier.padding(horizontal = Tokens.Space.s5), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            MoveDialogChoices(session, colors, names, projects, current, chosen, whole)()
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefButton(
                    {
                        val target = chosen.value
                        // The marker choice for no project is turned into null before filing.
                        val project = if (target == "\u0000none") null else target
                        // The sheet closes before act runs, so it goes away at once. The whole
                        // flag picks the whole session over the one day.
                        close()
                        model.act { file(session, project, whole.value) }
                    },
                    ButtonKind.PRIMARY, true,
                    enabled = !pending && chosen.value != current,
                ) { ButtonText("Move") }
                ChiefButton(close, ButtonKind.QUIET, true) { ButtonText("Cancel") }
            }
        }
    }
}

/** The spaces the open project is shared into. */
@Composable
fun SpacesPart(model: ProjectsModel, opened: MemoryProject) {
    // Keyed on the project id, so opening another project starts with the share sheet closed.
    var sharing by remember(opened.id) { mutableStateOf(false) }
    ManageSection("Spaces") {
        ProjectsCaption("Share it with a space, and its people can ask Chief how the work is going.")
        // Projects without a page can't be shared, so the button is disabled for them.
        ChiefButton({ sharing = true }, ButtonKind.SECONDARY, true, enabled = opened.hasPage) { ButtonText("Share with a space") }
    }
    val source = model.source
    // The share sheet needs model.source as well as the sharing flag.
    if (sharing && source != null) {
        ShareProjectSheet(source.sharing, opened.id, opened.title) { sharing = false }
    }
}

/** Who the open project's work is with. */
@Composable
fun PeoplePart(model: ProjectsModel, opened: MemoryProject) {
    // Both states are saveable and keyed on the project id, so a half-typed name is kept through
    // recreation but not carried into another project.
    val adding = rememberSaveable(opened.id) { mutableStateOf(false) }
    val person = rememberSaveable(opened.id) { mutableStateOf("") }
    // One busy flag on the project id disables both Remove and Add.
    val busy = opened.id in model.busy
    ManageSection("People", count = opened.people.size) {
        if (opened.people.isEmpty()) ProjectsCaption("No one named yet.")
        else ManageList(opened.people, { it.name }) { p ->
            ManageRow(
                p.name,
                p.contact,
                leading = { ai.selrira.chief.theme.PersonAvatar(p.name, null, size = 32.dp) },
                trailing = { ChiefButton({ model.act { removePersonFromPeople(p) } }, ButtonKind.QUIET, true, enabled = !busy) { ButtonText("Remove") } },
            )
        }
        if (adding.value) {
            ChiefField(person.value, { person.value = it }, "A name or an address")
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                // The helper gets the two states along with the text, so it can close the field
                // and clear it once the person is added.
                ChiefButton({ model.act { addPersonAndReset(person.value, adding, person) } }, ButtonKind.SECONDARY, true, enabled = person.value.isNotBlank() && !busy) {
                    ButtonText("Add")
                }
                // Cancel both closes the field and clears the text.
                ChiefButton({ adding.value = false; person.value = "" }, ButtonKind.QUIET, true) { ButtonText("Cancel") }
                if (busy) Spinner()
            }
        } else {
            ChiefButton({ adding.value = true }, ButtonKind.QUIET, true) { ButtonText("Add someone") }
        }
    }
}

/** Set the open project aside, or merge it into another. */
@Composable
fun SetAsideChoice(model: ProjectsModel, opened: MemoryProject) {
    val colors = Chief.colors
    // Both states are keyed on the project id and reset when another project opens.
    val merging = remember(opened.id) { mutableStateOf(false) }
    val chosen = remember(opened.id) { mutableStateOf<String?>(null) }
    // Merge targets are the other tracked projects with a page. With none, the Merge into… button
    // is hidden.
    val others = model.list.value?.tracked.orEmpty().filter { it.id != opened.id && it.hasPage }
    val busy = opened.id in model.busy
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // The set-aside action object is built for this project and invoked with the model as
        // receiver.
        ChiefButton({ model.act { SetAsideChoiceReview(opened)(this) } }, ButtonKind.QUIET, true, enabled = !busy) { ButtonText("Set aside") }
        if (others.isNotEmpty()) {
            ChiefButton({ merging.value = true }, ButtonKind.QUIET, true, enabled = !busy) { ButtonText("Merge into…") }
        }
    }
    if (merging.value) {
        ChiefSheet(title = "Merge ${opened.title} into…", onDismiss = { merging.value = false }) {
            Column(Modifier.padding(horizontal = Tokens.Space.s5)) {
                // One radio choice for each other project, marked by matching ids.
                for (other in others) {
                    Choice(other.title, chosen.value == other.id) { chosen.value = other.id }
                }
                Row {
                    // The confirm and cancel buttons receive the chosen and merging states, not
                    // copies of their values.
                    MergeConfirmButton(others, model, chosen, merging, colors)
                    MergeCancelButton(merging, colors)
                }
            }
        }
    }
}

/** A project that is not tracked: take it as a project, keep it out, or see why Chief named it. */
@Composable
fun State(model: ProjectsModel, memory: MemoryModel, opened: MemoryProject, read: ProjectsRead?, scope: CoroutineScope) {
    // All of this page's buttons but Open and Why are disabled while the project id is busy.
    val busy = opened.id in model.busy
    opened.detail?.let { ProjectsCaption(it) }
    // A merged project offers Open and Undo. Open appears only when the merge target is among the
    // read projects.
    val into = opened.mergedInto
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        if (into != null) {
            if (read?.projects?.any { it.id == into } == true) {
                ChiefButton({ model.act { StateOpenAction(into)(this) } }, ButtonKind.SECONDARY, true) { ButtonText("Open") }
            }
            ChiefButton({ model.act { StateUndoMergeAction(opened)(this) } }, ButtonKind.QUIET, true, enabled = !busy) { ButtonText("Undo") }
        } else {
            ChiefButton({ model.act { StateTrackReview(opened)(this) } }, ButtonKind.SECONDARY, true, enabled = !busy) { ButtonText("Add as a project") }
            // A project already in the "rejected" state is not offered Not a project again.
            if (opened.state != "rejected") {
                ChiefButton({ model.act { StateRejectReview(opened)(this) } }, ButtonKind.QUIET, true, enabled = !busy) { ButtonText("Not a project") }
            }
        }
        // Why runs in scope.launch with the memory model rather than through act, and is never
        // disabled.
        ChiefButton({ scope.launch { StateWhyAction(memory, opened)(this) } }, ButtonKind.QUIET, true) { ButtonText("Why") }
    }
}

// ── The unfiled page's parts ─────────────────────────────────────────────

/** One folder's unfiled sessions, each movable, and all of them filed at once. */
@Composable
fun UnfiledGroupCard(model: ProjectsModel, group: UnfiledGroup, projects: List<Pair<String, String>>) {
    val colors = Chief.colors
    var filing by remember { mutableStateOf(false) }
    // names maps each project id to its title for the session rows.
    val names = projects.toMap()
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // The heading says whether the group is kept out of projects; otherwise it shows the
        // folder, or "No folder" when there is none.
        Eyebrow(if (group.keptOut) "Kept out of projects" else group.folder ?: "No folder")
        ProjectsCaption(ProjectDisplay.groupWords(group))
        // current is "", so in each session's move dialog any pick, including no project, enables
        // Move.
        ManageList(group.sessions, { it.readingKey }) { session -> SessionRow(model, session, names, projects, "") }
        // File all is offered only for groups not kept out, and only when some project can take
        // them.
        if (!group.keptOut && projects.isNotEmpty()) {
            ChiefButton({ filing = true }, ButtonKind.SECONDARY, true, enabled = "file-all" !in model.busy) {
                ButtonText("File all ${group.sessions.size} under…")
            }
        }
    }
    if (filing) {
        // The pick is remembered inside the sheet's branch, so it resets each time the sheet
        // opens.
        val chosen = remember { mutableStateOf<Pair<String, String>?>(null) }
        ChiefSheet(title = "File all ${group.sessions.size} under…", onDismiss = { filing = false }) {
            Column(Modifier.padding(horizontal = Tokens.Space.s5)) {
                for (project in projects) {
                    Choice(project.second, chosen.value == project) { chosen.value = project }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    ChiefButton(
                        {
                            // The pick is read before the sheet closes, since closing it drops the
                            // remembered choice.
                            val project = chosen.value
                            filing = false
                            // Files the whole group under the chosen project's id and title.
                            if (project != null) model.act { fileAll(group, project.first, project.second) }
                        },
                        ButtonKind.PRIMARY, true, enabled = chosen.value != null,
                    ) { ButtonText("File all ${group.sessions.size}") }
                    // Cancel closes the sheet without filing.
                    ChiefButton({ filing = false }, ButtonKind.QUIET, true) { ChiefText("Cancel", color = colors.textSecondary) }
                }
            }
        }
    }
}

// ── Settings, Add and Edit ───────────────────────────────────────────────

/** What you wrote about where your work lives, for Chief to file by. */
@Composable
fun FoldersNote(model: ProjectsModel) {
    ManageSection("Where your work lives") {
        // Its content depends on the load state of model.note.
        when (val note = model.note) {
            MemoryLoad.Idle, MemoryLoad.Loading -> MemoryLoadingRow("Reading your note…")
            is MemoryLoad.Failed -> MemoryNote(note.error.message, MemoryNoteTone.WARN, ChiefIcon.ALERT, "Try again") { model.refresh() }
            is MemoryLoad.Loaded -> {
                // The draft lives in the model, so it outlasts this section leaving composition.
                MemoryEditor(model.noteDraft, { model.noteDraft = it }, "Which folders hold which work, in your words", 88.dp)
                // A failed save shows its message above the buttons, with no retry button.
                model.noteFailure?.let { MemoryNote(it.message, MemoryNoteTone.WARN, ChiefIcon.ALERT) }
                Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                    // Save needs the draft to differ from the loaded note, with a null note
                    // counted as empty. With nothing saved and an empty draft, Save stays off.
                    ChiefButton({ model.act { saveNote() } }, ButtonKind.SECONDARY, true, enabled = model.noteDraft != (note.loaded ?: "") && "note" !in model.busy) {
                        ButtonText("Save")
                    }
                    if ("note" in model.busy) Spinner()
                }
            }
        }
    }
}

/** The projects you set aside, each openable. */
@Composable
fun SetAside(model: ProjectsModel) {
    // Reads from the same list read as Your projects; an unread list shows as empty.
    val aside = model.list.value?.setAside.orEmpty()
    ManageSection("Set aside", count = aside.size) {
        if (aside.isEmpty()) ProjectsCaption("Nothing set aside.")
        else ManageList(aside, { it.id }) { p ->
            ManageRow(p.title, ProjectDisplay.setAsideWord(p.state), trailing = { ManageChevron() }) {
                // Only set-aside projects with a page open; the model is passed as well as the
                // project.
                if (p.hasPage) model.act { openSetAsideProject(this, p) }
            }
        }
    }
}

/** Adds a project by its name. */
@Composable
fun AddPage(model: ProjectsModel) {
    MemoryColumn {
        // Leaving cancels the add and then goes back, both in one act.
        MemoryBackButton("Projects") { model.act { cancelAdd(); back() } }
        ChiefText("Add a project", ChiefType.title, Chief.colors.text)
        FieldLabel("Its name", "As you call it; Chief files its sessions under it")
        ChiefField(model.addName, { model.addName = it }, "A project's name")
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
            // Add is disabled for a blank name and while "add" is busy.
            ChiefButton({ model.act { ProjectsPagesAddPageAction()(this) } }, ButtonKind.PRIMARY, true, enabled = model.addName.isNotBlank() && "add" !in model.busy) {
                ButtonText("Add")
            }
            if ("add" in model.busy) Spinner()
        }
    }
}

/** The open project's name, what it is, its repositories and its folders, in your words. */
@Composable
fun EditPage(model: ProjectsModel, project: MemoryProject) {
    // Without a draft the form draws nothing at all.
    val draft = model.aboutDraft ?: return
    // The form is busy while the project's id is in busy.
    val busy = project.id in model.busy
    MemoryColumn {
        MemoryBackButton(project.title) { model.back() }
        ChiefText("Edit ${project.title}", ChiefType.title, Chief.colors.text)
        EditProjectNotices(project, model.list.value)
        FieldLabel("Its name", null)
        // Each edit writes a copy of the whole draft back to model.aboutDraft, so the form's state
        // lives in the model.
        ChiefField(draft.name, { model.aboutDraft = draft.copy(name = it) }, "A project's name")
        // The hints state the limits; this form doesn't cut text to them.
        FieldLabel("What it is", "Up to 1,000 characters")
        MemoryEditor(draft.description, { model.aboutDraft = draft.copy(description = it) }, "What the work is", 88.dp)
        FieldLabel("Repositories", "One a line, at most ten")
        MemoryEditor(draft.repositories, { model.aboutDraft = draft.copy(repositories = it) }, "owner/name", 64.dp)
        FieldLabel("Folders", "One a line, at most twenty")
        MemoryEditor(draft.folders, { model.aboutDraft = draft.copy(folders = it) }, "~/code/project", 64.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
            // Save needs a non-blank name and is disabled while the project is busy.
            ChiefButton({ model.act { saveAbout() } }, ButtonKind.PRIMARY, true, enabled = !busy && draft.name.isNotBlank()) { ButtonText("Save") }
            ChiefButton({ model.back() }, ButtonKind.QUIET, true) { ButtonText("Cancel") }
            if (busy) Spinner()
        }
    }
}
