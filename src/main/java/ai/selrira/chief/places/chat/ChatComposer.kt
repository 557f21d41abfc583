/*
 * Renders the chat composer with Jetpack Compose: the draft field, its tool row, the mention and
 * list menus, attachment chips, suggestion rows and the dialogs for moving, recovering and
 * expanding a draft. ChatComposer keeps a local TextFieldValue in step with the composer's draft
 * and caret, and sends every edit back through writeField. One openMenu value ensures at most one
 * composer menu is open at a time. toggleMenu and dismissMenuFromOutside record the last outside
 * dismissal so that the tap which closed a menu does not also reopen it. The smaller composables
 * below draw the rows, chips and buttons that ChatComposer and MentionMenu place.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.PopupProperties
import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.client.places.ChatParticipantAgent
import ai.selrira.chief.client.places.Machine
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.client.places.ChatBringable
import ai.selrira.chief.places.access.LevelChip
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.DraftDestination
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.onFocusChanged
import ai.selrira.chief.guard.onPreviewKeyEvent
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import android.os.SystemClock
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.progressBarRangeInfo

/**
 * Lists button with its dropdown. Any of [expanded], [onOpen], [onDismiss] and [onClose] left null
 * falls back to a locally remembered open state.
 */
@Composable
fun ComposerListsMenu(
    expanded: Boolean? = null,
    onOpen: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    apply: (Boolean) -> Unit,
) {
    val colors = Chief.colors
    // Used only when the caller passes null for expanded, or for one of the callbacks; otherwise
    // the caller owns the open state.
    var localExpanded by remember { mutableStateOf(false) }
    // The caller's value wins whenever it is given. If a caller passes expanded but leaves onOpen
    // null, a tap only sets localExpanded, which shown then ignores.
    val shown = expanded ?: localExpanded
    // Each fallback lambda is remembered so that it stays the same object across recompositions.
    val open = onOpen ?: remember { { localExpanded = true } }
    val dismiss = onDismiss ?: remember { { localExpanded = false } }
    // Both fallbacks just close the menu. A caller can tell them apart: ChatComposer passes a
    // dismiss that also stamps the time of an outside dismissal, and a close that does not.
    val close = onClose ?: remember { { localExpanded = false } }

    Box {
        ComposerTool(ChiefIcon.LIST, "Lists", onClick = open)
        // Whether the popup takes window focus comes from ComposerMenuPolicy for the LISTS menu,
        // with wantsFocus set to false.
        DropdownMenu(
            expanded = shown,
            onDismissRequest = dismiss,
            properties = PopupProperties(
                focusable = ComposerMenuPolicy.menuNeedsWindowFocus(ComposerMenu.LISTS, false),
            ),
        ) {
            // The menu closes before apply runs, so apply can move focus back to a text field
            // without the popup holding it. "Add" passes false to apply.
            DropdownMenuItem(
                text = { Text("Add to list", color = colors.text) },
                onClick = {
                    close()
                    apply(false)
                },
            )
            // "Replace" passes true. ChatComposer forwards this boolean to
            // ChatComposerLists.format as its ordered argument.
            DropdownMenuItem(
                text = { Text("Replace list", color = colors.text) },
                onClick = {
                    close()
                    apply(true)
                },
            )
        }
    }
}

/** The `@` button of the composer and the mention menu it opens. */
@Composable
fun MentionMenu(
    thread: ChatThread,
    composer: ChatThread.Composer,
    machines: List<Machine>,
    /** When set, the button drops its background and shows a slightly larger `@`. */
    highlighted: Boolean,
    expanded: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onClose: () -> Unit,
    readsWhen: (String) -> String?,
    isGuest: (String) -> Boolean,
    levelLine: (String) -> String?,
    levelOf: (String) -> AgentLevel?,
) {
    // The remembered scope runs thread.bring, which is called inside scope.launch and so has to
    // run in a coroutine.
    val palette = Chief.colors
    val scope = rememberCoroutineScope()

    // Whether secondary machines, bringables and agents are listed too.
    var showAdvanced by remember { mutableStateOf(false) }

    // Everyone but you, and every agent except your own assistant, paired with its owner.
    val others = thread.participants.filter { !it.you }
    // Agents of every participant, you included, are kept except your own assistant. Each agent is
    // paired with its owner because ChatPeopleWords builds an agent's mention choice and its name
    // from both.
    val theirAgents = thread.participants.flatMap { owner ->
        owner.agents.filterNot { it.yours && it.kind == "assistant" }.map { owner to it }
    }

    Box {
        // The outer box is the full touch target and holds the click and accessibility tag. The
        // 40dp circle inside it is only what the user sees.
        Box(
            modifier = Modifier
                .size(TOUCH)
                .clickable(role = Role.Button, onClick = onOpen)
                .semantics {
                    testTag = "places.chat.composer-mention"
                    contentDescription = "Your Chief and other agents taking part"
                },
            contentAlignment = Alignment.Center,
        ) {
            // The highlighted form, used when the button sits in the compact field row, has no
            // circle behind it and uses a 19dp glyph instead of 18dp.
            Box(
                Modifier
                    .size(40.dp)
                    .background(
                        color = if (highlighted) Color.Transparent else palette.subtle,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ChiefIconView(
                    icon = ChiefIcon.AT,
                    tint = palette.textSecondary,
                    size = if (highlighted) 19.dp else 18.dp,
                )
            }
        }

        // The menu is capped at 440dp tall, so a long list of people and agents does not grow past
        // that height.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            modifier = Modifier
                .heightIn(max = 440.dp)
                .background(palette.surface),
            properties = PopupProperties(
                focusable = ComposerMenuPolicy.menuNeedsWindowFocus(
                    ComposerMenu.MENTION, wantsFocus = false),
            ),
        ) {
            // Only offered when the thread is bound to a space.
            if (thread.boundSpace != null) {
                // Asks the composer to preview agents and then closes the menu. Unlike the people
                // rows, it does not add a mention.
                DropdownMenuItem(
                    text = { yourChiefLabel(palette) },
                    onClick = { composer.previewAgents(); onClose() },
                )
            }
            // This header is drawn unconditionally, even when neither the assistant row nor any
            // machine row follows it.
            Eyebrow("Your Chief", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))

            // Offered when your own assistant takes part.
            if (thread.participants.any { participant -> participant.you && participant.agents.any { it.kind == "assistant" } }) {
                // Picks your Chief with no device; the machine rows below pass a deviceId as well.
                DropdownMenuItem(
                    text = { assistantLabel(palette) },
                    onClick = { composer.setChief(true); onClose() },
                )
            }

            if (showAdvanced) {
                // One row for each machine, shown only in the advanced view. Each row picks your
                // Chief on that machine's deviceId.
                machines.forEach { machine ->
                    DropdownMenuItem(
                        text = { machineLabel(machine, palette) },
                        onClick = { composer.setChief(true, machine.deviceId); onClose() },
                    )
                }
            }
            // Primary bringables always show; the others only while advanced items are shown.
            val bringable = thread.bring.filter { it.primaryIdentity || showAdvanced }
            // The bring call is started in a coroutine and the menu closes at once, without
            // waiting for that call to finish.
            bringable.forEach { target ->
                DropdownMenuItem(
                    text = { bringableLabel(target, palette) },
                    onClick = { scope.launch { thread.bring(target) }; onClose() },
                )
            }

            // The toggle only appears when it would reveal something.
            val hasMore = machines.isNotEmpty() ||
                theirAgents.any { !it.second.primaryIdentity } ||
                thread.bring.any { !it.primaryIdentity }
            // Example: no machines, all of their agents primary and one non-primary bringable
            // gives hasMore true, so the toggle shows. With no machines, no non-primary agents and
            // no non-primary bringables, it stays hidden.
            if (hasMore) {
                // Toggling only flips showAdvanced. The menu stays open so that the extra rows
                // appear in place.
                DropdownMenuItem(
                    text = { advancedLabel(palette, showAdvanced) },
                    onClick = { showAdvanced = !showAdvanced },
                )
            }

            // The people section and its header appear only when at least one participant other
            // than you exists.
            if (others.isNotEmpty()) {
                Eyebrow("People", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))
                // Picking a person toggles their mention and leaves the menu open, so several
                // people can be chosen one after another.
                others.forEach { person ->
                    DropdownMenuItem(
                        text = { participantLabel(person, composer, palette, isGuest) },
                        onClick = {
                            val choice = ChatPeopleWords.choice(person)
                            if (choice in composer.mentions) composer.unmention(choice) else composer.mention(choice)
                        },
                    )
                }
            }

            if (theirAgents.isNotEmpty()) {
                Eyebrow("Agents taking part", Modifier.padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1))
                // An agent with a reads-when line is listed even in the plain view. Example: a
                // non-primary agent whose readsWhen returns a line shows while showAdvanced is
                // false; one whose readsWhen returns null does not.
                val shown = theirAgents.filter { (_, agent) ->
                    agent.primaryIdentity || showAdvanced || readsWhen(agent.agentId) != null
                }
                // Agents that do not accept messages are still listed, but disabled, so they
                // cannot be mentioned.
                shown.forEach { (owner, agent) ->
                    DropdownMenuItem(
                        text = { agentLabel(agent, owner, composer, palette, readsWhen, levelOf, levelLine) },
                        onClick = {
                            val choice = ChatPeopleWords.choice(agent, owner)
                            if (choice in composer.mentions) composer.unmention(choice) else composer.mention(choice)
                        },
                        enabled = agent.acceptsMessages,
                    )
                }
            }

            // Calls onClose directly. In ChatComposer that clears the open menu without recording
            // an outside dismissal.
            DropdownMenuItem(
                text = { closeLabel(palette) },
                onClick = onClose,
            )
        }
    }
}

// The menu's rows, in the plain ui style.
@Composable
private fun yourChiefLabel(colors: Palette) = ChiefText("Mention your Chief", ChiefType.ui, color = colors.text)

/**
 * The row for your own assistant, titled "Your Chief".
 */
@Composable
private fun assistantLabel(colors: Palette) = ChiefText("Your Chief", ChiefType.ui, color = colors.text)

/**
 * A machine with no name reads "Your Chief on your machine".
 */
@Composable
private fun machineLabel(machine: Machine, colors: Palette) =
    ChiefText("Your Chief on ${machine.name ?: "your machine"}", ChiefType.ui, color = colors.text)

/**
 * A bringable whose agent is "chief" shows its line as it is; any other gets an "Add " prefix, so
 * a line "Notes" reads "Add Notes".
 */
@Composable
private fun bringableLabel(bringable: ChatBringable, colors: Palette) =
    ChiefText(if (bringable.agent == "chief") bringable.line else "Add ${bringable.line}", ChiefType.ui, color = colors.text)

/**
 * The label names the state the toggle will switch to, and is drawn in the secondary colour.
 */
@Composable
private fun advancedLabel(colors: Palette, showing: Boolean) =
    ChiefText(if (showing) "Fewer choices" else "More choices", ChiefType.ui, color = colors.textSecondary)

/**
 * The closing row, in the secondary colour.
 */
@Composable
private fun closeLabel(colors: Palette) = ChiefText("Close", ChiefType.ui, color = colors.textSecondary)

/**
 * Shows the name, the handle if there is one, and a guest warning when isGuest says so for the
 * user's id.
 */
@Composable
private fun participantLabel(participant: ChatParticipant, composer: ChatThread.Composer, colors: Palette, isGuest: (String) -> Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Membership is tested against the same value the click handler toggles, so the "Selected"
        // suffix follows each tap.
        val chosen = ChatPeopleWords.choice(participant) in composer.mentions
        ChiefText(if (chosen) "${participant.name} · Selected" else participant.name, ChiefType.ui, color = colors.text)
        participant.handle?.let { ChiefText(it, ChiefType.small, color = colors.textSecondary) }
        if (isGuest(participant.userId)) {
            ChiefText("Guest · name not verified", ChiefType.small, color = colors.textSecondary)
        }
    }
}

/**
 * Shows the agent's name with a "Selected" suffix when mentioned, the owner's name, and then
 * either a level chip or a single detail line.
 */
@Composable
private fun agentLabel(
    agent: ChatParticipantAgent,
    participant: ChatParticipant,
    composer: ChatThread.Composer,
    colors: Palette,
    readsWhen: (String) -> String?,
    levelOf: (String) -> AgentLevel?,
    levelLine: (String) -> String?,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val chosen = ChatPeopleWords.choice(agent, participant) in composer.mentions
        val name = ChatPeopleWords.agentName(agent, participant)
        ChiefText(if (chosen) "$name · Selected" else name, ChiefType.ui, color = colors.text)
        ChiefText(participant.name, ChiefType.small, color = colors.textSecondary)
        // A "reads when" line takes precedence over the level chip.
        val level = if (readsWhen(agent.agentId) == null) levelOf(agent.agentId) else null
        if (level != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chip's second argument is null here.
                LevelChip(level, null)
                // The level's words are drawn beside the chip only when they are not empty.
                if (level.words.isNotEmpty()) ChiefText(level.words, ChiefType.small, color = colors.textSecondary)
            }
        } else {
            // The reads-when line, then the level line, then the agent's reach: some detail always shows.
            val line = readsWhen(agent.agentId) ?: levelLine(agent.agentId) ?: ChatPeopleWords.agentReach(agent, participant)
            ChiefText(line, ChiefType.small, color = colors.textSecondary)
        }
    }
}

/**
 * The chat composer: draft field, recipient and mention menus, attachments, list tools and send.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatComposer(
    chat: ChatModel,
    thread: ChatThread,
    composer: ChatThread.Composer,
    sharedWith: String?,
    space: String?,
    ended: Boolean,
    hint: String? = null,
    label: String? = null,
) {
    val colors = Chief.colors
    // Compared by identity. Several effects and rows act only for the thread's current composer:
    // participant loading, the recovery sheet, legacy recovery and the replying-under chip.
    val isCurrent = composer === thread.composer
    // For an ended thread only the locked notice is drawn. The early return comes before any state
    // is remembered.
    if (ended) {
        Row(
            Modifier.fillMaxWidth()
                .background(colors.subtle, RoundedCornerShape(Tokens.Radius.xl))
                .padding(Tokens.Space.s4),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefIconView(ChiefIcon.LOCK, colors.textSecondary, Tokens.Size.iconSmall)
            ChiefText("This conversation has ended. You keep your copy.", ChiefType.small, colors.textSecondary)
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on the thread, so focus, fold, expand and similar flags start fresh when another
    // thread is shown.
    var focused by remember(thread) { mutableStateOf(false) }
    // onFocusChanged sets chat.composerFocused, and this clears it again when the composer leaves
    // the screen or chat or thread change. Without it the flag could stay true for a field that no
    // longer exists.
    DisposableEffect(chat, thread) {
        onDispose { chat.composerFocused = false }
    }
    // Folded draws the compact layout even while the field keeps focus. Typing, gaining focus or a
    // focus request clears it.
    var folded by remember(thread) { mutableStateOf(false) }
    // Starts at the current send key, so the first run of the effect below sees no change and does
    // not fold.
    var previousSend by remember(thread, composer) { mutableStateOf(composer.lastQueuedSendKey) }
    // Folds the composer once a new send has been queued. Example: the key moves from A to B after
    // a send, so folded becomes true and previousSend becomes B. A later recomposition with the
    // key still at B does nothing.
    LaunchedEffect(composer, composer.lastQueuedSendKey) {
        if (composer.lastQueuedSendKey != previousSend) {
            folded = true
        }
        previousSend = composer.lastQueuedSendKey
    }
    var expanded by remember(thread) { mutableStateOf(false) }
    // The caret is clamped into the draft's range. Example: draft "hi" with caretStart 5 gives a
    // selection starting at 2, and a negative caret gives 0.
    var field by remember(thread, composer) {
        mutableStateOf(
            TextFieldValue(
                composer.draft,
                TextRange(
                    composer.caretStart.coerceIn(0, composer.draft.length),
                    composer.caretEnd.coerceIn(0, composer.draft.length),
                ),
            )
        )
    }
    // Tracks the caret revision already applied, so a caret move made elsewhere is picked up even
    // when the text has not changed.
    var seenCaret by remember(thread, composer) { mutableStateOf(composer.caretRevision) }
    // Pick up draft or caret changes made outside the field while the editor is not expanded.
    if (!expanded && (field.text != composer.draft || seenCaret != composer.caretRevision)) {
        seenCaret = composer.caretRevision
        field = TextFieldValue(
            composer.draft,
            TextRange(
                composer.caretStart.coerceIn(0, composer.draft.length),
                composer.caretEnd.coerceIn(0, composer.draft.length),
            ),
        )
    }
    // Remembers which composer opened the file picker, because the picker's result arrives later.
    // The current composer is used when none was recorded.
    var attachTarget by remember { mutableStateOf<ChatThread.Composer?>(null) }
    // Holds the partial @ text that was last completed or dismissed, so the same partial does not
    // bring its suggestions back. It is cleared once the partial changes.
    var dismissed by remember(thread.id) { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val target = attachTarget ?: composer
        // Cleared before use, so a later result cannot reach an older target.
        attachTarget = null
        // A cancelled picker returns an empty list and attaches nothing.
        if (uris.isNotEmpty()) {
            scope.launch { target.attachFiles(context, thread, uris) }
        }
    }
    // At most one of the MENTION, TO and LISTS menus is open, because every menu reads whether it
    // is shown from this single value.
    var openMenu by remember(thread, composer) { mutableStateOf<ComposerMenu?>(null) }
    var lastDismissedMenu by remember(thread, composer) { mutableStateOf<ComposerMenu?>(null) }
    var lastDismissedAtMs by remember(thread, composer) { mutableStateOf(0L) }

    fun closeMenu() {
        openMenu = null
    }

    // Acts only when this menu is the open one, so a late dismiss from a menu that is already
    // closed records nothing.
    fun dismissMenuFromOutside(menu: ComposerMenu) {
        if (openMenu != menu) return
        openMenu = null
        lastDismissedMenu = menu
        // The uptime clock is used because it does not jump when the wall clock is changed.
        lastDismissedAtMs = SystemClock.uptimeMillis()
    }

    // Closes the menu if it is open. Otherwise it opens the menu and calls onOpen, unless this tap
    // is the same touch that just dismissed that menu from outside.
    fun toggleMenu(menu: ComposerMenu, onOpen: () -> Unit = {}) {
        // Measured before any branch, from the last outside dismissal of any menu; it is 0 or more
        // because uptime only grows.
        val sinceDismiss = SystemClock.uptimeMillis() - lastDismissedAtMs
        if (openMenu == menu) {
            closeMenu()
            return
        }
        // The tap that dismissed this menu from outside must not reopen it.
        if (lastDismissedMenu == menu && !ComposerMenuPolicy.shouldOpen(menu, openMenu, lastDismissedMenu, sinceDismiss.coerceAtLeast(0L))) {
            lastDismissedMenu = null
            return
        }
        // onOpen runs only on a real open, which is when the mention menu's levels are read.
        openMenu = menu
        onOpen()
    }

    // While any menu is open, Back closes it instead of going to outer handlers.
    BackHandler(openMenu != null) { openMenu = null }
    val imeVisible = WindowInsets.isImeVisible
    var imeWasVisible by remember(thread) { mutableStateOf(false) }
    // Folds the composer when the keyboard is hidden by the system rather than by the Done button.
    LaunchedEffect(imeVisible, openMenu, expanded) {
        if (imeVisible) {
            // Marks that the keyboard was seen showing; the fold check needs this before it can
            // act.
            imeWasVisible = true
            return@LaunchedEffect
        }
        // Returns without resetting imeWasVisible while a menu or the editor is open, so the check
        // runs again once they close.
        if (!imeWasVisible || openMenu != null || expanded) return@LaunchedEffect
        // The delay lets a brief keyboard hide, such as focus moving between fields, settle. A
        // change to any key cancels this run while it waits.
        delay(150L)
        // Forcing the focus clear drops focus even where a plain clear could be refused; the fold
        // then shows the compact row.
        if (ComposerMenuPolicy.shouldFoldOnImeHide(imeVisible, imeWasVisible, focused, expanded, openMenu != null)) {
            focusManager.clearFocus(force = true)
            folded = true
        }
        imeWasVisible = false
    }
    // Runs once per thread and only for the current composer. Shared threads read participants,
    // and private ones refresh the recipient list.
    LaunchedEffect(thread.id) {
        if (isCurrent) {
            if (thread.shared) {
                thread.readParticipants()
            } else {
                chat.refreshRecipients()
            }
        }
    }
    // focusRequest works as a counter. A positive value not yet in focusTaken is a new request,
    // and recording it before any waiting means the same request is not served twice.
    LaunchedEffect(composer.focusRequest) {
        if (composer.focusRequest <= 0L || composer.focusRequest == composer.focusTaken) return@LaunchedEffect
        composer.focusTaken = composer.focusRequest
        // Unfolding comes first, then one frame is awaited so the field is laid out before it is
        // asked to take focus.
        folded = false
        withFrameNanos { }
        // If the field is not attached, requestFocus throws IllegalStateException; the request is
        // then dropped and not retried.
        try {
            focus.requestFocus()
            keyboard?.show()
        } catch (e: IllegalStateException) {
            // The field is not attached yet; the request is dropped.
        }
    }
    // Keyed on the thread id, so an open legacy-server dialog closes on a thread switch.
    var chooseLegacyServer by remember(thread.id) { mutableStateOf(false) }
    if (chooseLegacyServer) {
        AlertDialog(
            { chooseLegacyServer = false },
            {
                TextButton({
                    chooseLegacyServer = false
                    // The dialog closes first, and then the earlier records are recovered onto the
                    // current server.
                    composer.recoverEarlierOnThisServer()
                }) { Text("Use this server") }
            },
            {
                TextButton({ chooseLegacyServer = false }) { Text("Cancel") }
            },
            { Text("Older records") },
            {
                // When there is no api or server, the text reads "this server" instead of an
                // origin.
                val origin = chat.api?.server?.origin ?: "this server"
                Text(
                    "These older records did not save a server address. Use " + origin +
                        " only if it is where you originally wrote them. Original message keys are retained; uncertain messages reconcile before retrying."
                )
            },
        )
    }
    val here = agentHere(chat, thread)
    // Order of choice: the shared name, the chosen recipient's label, "selected sessions" in group
    // mode, the agent here, then "Chief".
    val audience = sharedWith ?: composer.recipient?.label ?: if (composer.groupMode) {
        "selected sessions"
    } else {
        here ?: "Chief"
    }
    // The recovery sheet appears only for the current composer. Restoring passes the chosen draft
    // to the thread, and the other callback clears the parsed specs.
    if (isCurrent && thread.reviewingRecoveries) {
        RecoveredDraftSheet(
            thread,
            sharedWith ?: chat.title(thread.id),
            { restored -> thread.restoreDraft(restored) },
            { thread.clearParsedSpecs() },
        )
    }
    // The full-screen editor works on its own copy, full, and writes each change to the composer.
    // The small field then picks the changes up again once the dialog closes.
    if (expanded) {
        // Remembered inside this branch, so the copy is dropped when the dialog closes and seeded
        // again from field when it next opens.
        var full by remember(thread, composer) { mutableStateOf(field) }
        var fullCaret by remember(thread, composer) { mutableStateOf(composer.caretRevision) }
        val fullFocus = remember { FocusRequester() }
        // Same resync as the small field: a draft or caret change from elsewhere replaces the
        // copy, with the caret clamped into the draft.
        if (full.text != composer.draft || fullCaret != composer.caretRevision) {
            fullCaret = composer.caretRevision
            full = TextFieldValue(
                composer.draft,
                TextRange(
                    composer.caretStart.coerceIn(0, composer.draft.length),
                    composer.caretEnd.coerceIn(0, composer.draft.length),
                ),
            )
        }
        Dialog(
            { expanded = false },
            DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            Column(
                Modifier.fillMaxSize()
                    .background(colors.bg)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(16.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    ChiefText("To $audience", ChiefType.small, colors.text, Modifier.weight(1f))
                    // This menu keeps its own open state and is not tied to openMenu. Formatting
                    // writes to the composer and then returns focus to the big field.
                    ComposerListsMenu { ordered ->
                        full = ChatComposerLists.format(full, ordered)
                        composer.writeField(full)
                        fullFocus.requestFocus()
                    }
                    TextButton({ expanded = false }) { Text("Done") }
                }
                OutlinedTextField(
                    value = full,
                    onValueChange = { next ->
                        full = ChatComposerLists.typed(full, next)
                        composer.writeField(full)
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f).focusRequester(fullFocus),
                    label = { Text("Message") },
                    visualTransformation = ChatComposerLists.visual(full),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
            }
        }
    }
    // The partial @ text at the end of the draft is ignored when it is the one just completed or
    // dismissed. No partial means no suggestions.
    val partial = ComposerTypedAt.partial(composer.draft)?.takeIf { it != dismissed }
    val suggested = partial?.let { suggestions(chat, thread, it) } ?: emptyList()
    // A thread destination problem comes first, then the composer's own problem, then its send
    // failure.
    val sendProblem = thread.sendDestinationProblem ?: composer.sendProblem ?: composer.composerSendFailure
    val suggestionRevision = composer.suggestionRevision
    // Both values start over whenever the suggestion revision changes, so advice from an older
    // draft state is not kept.
    var advice by remember(thread, suggestionRevision) { mutableStateOf<DraftDestination?>(null) }
    var confirmMove by remember(thread, suggestionRevision) { mutableStateOf(false) }
    // Debounces destination advice by 550ms. Each new revision restarts the effect and cancels the
    // pending delay. With no space or a blank draft, advice stays null.
    LaunchedEffect(thread, space, suggestionRevision) {
        if (space == null || composer.draft.isBlank()) return@LaunchedEffect
        delay(550L)
        advice = composer.suggestedDestination()
    }
    if (confirmMove) {
        AlertDialog(
            { confirmMove = false },
            {
                TextButton({
                    // Advice is read before it is cleared, because the move still needs the
                    // destination.
                    val target = advice
                    confirmMove = false
                    advice = null
                    if (target != null) {
                        scope.launch { composer.moveDraftTo(target) }
                    }
                }) { Text("Move") }
            },
            {
                TextButton({
                    confirmMove = false
                    advice = null
                }) { Text("Keep here") }
            },
            { Text("Move draft?") },
            { Text("The draft will move to the suggested place.") },
        )
    }
    // Precedence gives (!folded && focused) || photos || voice memo || preparing. A pending
    // attachment keeps the writing layout even while unfocused or folded.
    val writing = !folded && focused || composer.photos.isNotEmpty() ||
        composer.voiceMemo != null || composer.preparingName != null
    val shape = RoundedCornerShape(if (writing) 20.dp else 24.dp)
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // A local copy so the null check holds inside the lambdas below.
        val candidate = advice
        if (candidate != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                TextButton({
                    // needsMoveConfirmation runs in the coroutine. When confirmation is needed,
                    // advice stays set so the dialog's Move button can read it.
                    scope.launch {
                        if (composer.needsMoveConfirmation(candidate)) {
                            confirmMove = true
                        } else {
                            composer.moveDraftTo(candidate)
                            advice = null
                        }
                    }
                }) {
                    Text("Move draft to " + candidate.title)
                }
                TextButton({ advice = null }) { Text("Not now") }
            }
        }
        // Offered only for the current composer, and only when the thread has legacy recovery.
        if (isCurrent && thread.hasLegacyRecovery) {
            TextButton({ chooseLegacyServer = true }) { Text("Recover older drafts") }
        }
        composer.replyingUnder.takeIf { isCurrent }?.let { pending ->
            ReplyingUnderChip(chat, thread, pending)
        }
        // Choosing files dismisses the notice and opens the picker aimed at this composer.
        composer.fileNotice?.let {
            ComposerFileNotice(it) {
                composer.dismissFileNotice()
                attachTarget = composer
                launcher.launch(arrayOf("*/*"))
            }
        }
        // The padding and border change with the writing state. In compact form the left padding
        // is 4dp instead of 12dp and there is no top or bottom padding.
        Column(
            Modifier.fillMaxWidth()
                .background(colors.surface, shape)
                .border(Tokens.Border.hairline, if (writing) colors.accentLine else colors.lineStrong, shape)
                .padding(
                    start = if (writing) 12.dp else 4.dp,
                    top = if (writing) 4.dp else 0.dp,
                    end = 4.dp,
                    bottom = if (writing) 4.dp else 0.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Carried(thread, composer, if (writing) 0.dp else 8.dp)
            if (writing) {
                // The chip row scrolls sideways, so pending photos and a preparing chip never
                // squeeze the field.
                if (composer.photos.isNotEmpty() || composer.preparingName != null) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(top = 10.dp, end = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                    ) {
                        for (photo in composer.photos) {
                            PhotoChip(photo) { composer.removePhoto(photo) }
                        }
                        composer.preparingName?.let { PreparingChip(it, composer.preparingProgress) }
                    }
                }
                // Picking a suggestion marks the partial as dismissed before completing it, so the
                // completed text does not offer the same list again.
                if (suggested.isNotEmpty()) {
                    SuggestionList(suggested) { choice ->
                        dismissed = partial
                        chat.completeMention(thread, composer, partial, choice)
                    }
                }
            }
            // The problem shows only when the composer could send or already failed to send. A
            // problem on an empty draft stays hidden.
            if (sendProblem != null && (composer.canSend || composer.composerSendFailure != null)) {
                Row(
                    Modifier.fillMaxWidth().padding(end = Tokens.Space.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChiefText(sendProblem, ChiefType.small, colors.warning, Modifier.weight(1f))
                    if (thread.canRetrySendDestination) {
                        TextButton(thread::retrySendDestination) { Text("Retry") }
                    }
                }
            }
            // The full tool row shows while writing or focused. In compact form the mention or To
            // control moves into the field row below instead.
            if (writing || focused) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shared threads get the mention menu; any other thread gets the To
                    // composable. Both are driven by the same openMenu state.
                    if (thread.shared) {
                        MentionMenu(
                            thread,
                            composer,
                            chat.machines,
                            false,
                            openMenu == ComposerMenu.MENTION,
                            { toggleMenu(ComposerMenu.MENTION) { chat.spaces.readLevelsForMentions() } },
                            { dismissMenuFromOutside(ComposerMenu.MENTION) },
                            { closeMenu() },
                            chat.spaces::readsWhen,
                            chat.spaces::isGuest,
                            chat.spaces::levelLine,
                            chat.spaces::mentionLevel,
                        )
                    } else {
                        Box(Modifier.weight(1f)) {
                            To(
                                chat,
                                thread,
                                composer,
                                true,
                                openMenu == ComposerMenu.TO,
                                { toggleMenu(ComposerMenu.TO) },
                                { dismissMenuFromOutside(ComposerMenu.TO) },
                                { closeMenu() },
                            )
                        }
                    }
                    // Example: with 5 photos, or a voice memo, or a recording in progress, the
                    // paperclip is disabled and dimmed; with 4 photos it still opens the picker.
                    val canAttach = composer.photos.size < 5 && composer.voiceMemo == null && !composer.recordingVoice
                    ComposerTool(ChiefIcon.PAPERCLIP, "Attach files", canAttach, !canAttach) {
                        closeMenu()
                        attachTarget = composer
                        launcher.launch(arrayOf("*/*"))
                    }
                    // Formats the small field, writes it to the composer and then puts focus back
                    // in the field.
                    ComposerListsMenu(
                        openMenu == ComposerMenu.LISTS,
                        { toggleMenu(ComposerMenu.LISTS) },
                        { dismissMenuFromOutside(ComposerMenu.LISTS) },
                        { closeMenu() },
                    ) { ordered ->
                        field = ChatComposerLists.format(field, ordered)
                        composer.writeField(field)
                        focus.requestFocus()
                    }
                    // Disabled while a voice memo is recording. pending defaults to the opposite
                    // of enabled, so the button also dims.
                    ComposerTool(ChiefIcon.EXPAND, "Expand the editor", !composer.recordingVoice) {
                        closeMenu()
                        expanded = true
                    }
                    val participantsError = thread.participantsError
                    // The participants error appears only while writing in a shared thread.
                    // Otherwise shared threads get a spacer that pushes Done to the row's end.
                    if (thread.shared && writing && participantsError != null) {
                        Row(
                            Modifier.weight(1f).semantics(true) { contentDescription = participantsError },
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChiefIconView(ChiefIcon.ALERT, colors.warning, 14.dp)
                            ChiefText(
                                participantsError,
                                ChiefType.small.at(12.5f),
                                colors.textSecondary,
                                maxLines = 1,
                            )
                        }
                    } else if (thread.shared) {
                        Spacer(Modifier.weight(1f))
                    }
                    // Done closes any menu, drops focus, hides the keyboard and folds, leaving the
                    // compact row.
                    if (focused) {
                        TextButton(
                            {
                                closeMenu()
                                focusManager.clearFocus()
                                keyboard?.hide()
                                folded = true
                            },
                            Modifier.semantics { contentDescription = "Done" },
                        ) { Text("Done") }
                    }
                }
            }
            // The voice composer is given the same fold steps as Done. Its content lambda receives
            // the record control and places it in the row.
            ChatVoiceMemoComposer(
                thread,
                composer,
                {
                    closeMenu()
                    focusManager.clearFocus()
                    keyboard?.hide()
                    folded = true
                },
            ) { recordControl ->
                Row(
                    Modifier.heightIn(min = TOUCH),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = if (writing) Alignment.Bottom else Alignment.CenterVertically,
                ) {
                    // Compact form: with neither writing nor focus, the mention or To control sits
                    // in the field row, and the mention button uses its highlighted look.
                    if (!writing && !focused) {
                        if (thread.shared) {
                            MentionMenu(
                                thread,
                                composer,
                                chat.machines,
                                true,
                                openMenu == ComposerMenu.MENTION,
                                { toggleMenu(ComposerMenu.MENTION) { chat.spaces.readLevelsForMentions() } },
                                { dismissMenuFromOutside(ComposerMenu.MENTION) },
                                { closeMenu() },
                                chat.spaces::readsWhen,
                                chat.spaces::isGuest,
                                chat.spaces::levelLine,
                                chat.spaces::mentionLevel,
                            )
                        } else {
                            To(
                                chat,
                                thread,
                                composer,
                                true,
                                openMenu == ComposerMenu.TO,
                                { toggleMenu(ComposerMenu.TO) },
                                { dismissMenuFromOutside(ComposerMenu.TO) },
                                { closeMenu() },
                            )
                        }
                    }
                    // Order of choice: an explicit hint, the shared name, group mode, a recipient,
                    // the agent here, then a private Chief message.
                    val placeholder = hint ?: when {
                        sharedWith != null -> "Message $sharedWith"
                        composer.groupMode -> "Message the selected sessions\u2026"
                        composer.recipient != null -> "Tell " + composer.recipient!!.label + " what to do\u2026"
                        else -> if (here != null) "Message $here\u2026" else "Message Chief privately"
                    }
                    BasicTextField(
                        value = field,
                        onValueChange = { next ->
                            try {
                                // The field is updated first, so it keeps the keystroke even if a
                                // later step throws.
                                field = ChatComposerLists.typed(field, next)
                                val text = field.text
                                // Once the partial differs from the dismissed one, the dismissal
                                // is dropped and suggestions can show again.
                                if (ComposerTypedAt.partial(text) != dismissed) {
                                    dismissed = null
                                }
                                // Only a real text change made while focused unfolds the field and
                                // closes the mention and lists menus; a caret-only move leaves
                                // them as they are.
                                if (text != composer.draft && focused) {
                                    folded = false
                                    if (openMenu == ComposerMenu.MENTION || openMenu == ComposerMenu.LISTS) {
                                        closeMenu()
                                    }
                                }
                                composer.writeField(field)
                            } catch (e: Throwable) {
                                // Throwables that Boundary.contains does not recognise are
                                // rethrown. Recognised ones end with Boundary.workEnded() and do
                                // not reach the composer.
                                if (!Boundary.contains(e)) throw e
                                Boundary.workEnded()
                            }
                        },
                        modifier = Modifier.weight(1f)
                            .padding(horizontal = 4.dp, vertical = 10.dp)
                            .focusRequester(focus)
                            .timedComposer(thread)
                            .onFocusChanged { state ->
                                if (state.isFocused && !focused) {
                                    folded = false
                                }
                                focused = state.isFocused
                                chat.composerFocused = state.isFocused
                            }
                            .onPreviewKeyEvent { event ->
                                val first = suggested.firstOrNull()
                                // A hardware Enter, without Shift or Alt and with no text being
                                // composed, completes the first suggestion or sends; Enter
                                // key-ups and repeats are consumed without acting.
                                val native = event.nativeKeyEvent
                                // A deviceId of -1 is the virtual keyboard, so soft-keyboard Enter
                                // is left to the field. Example: Shift+Enter matches neither
                                // branch and returns false, so the field handles it.
                                if ((event.key == Key.Enter || event.key == Key.NumPadEnter) && native.deviceId != -1 &&
                                    field.composition == null &&
                                    (native.metaState and (android.view.KeyEvent.META_SHIFT_ON or android.view.KeyEvent.META_ALT_ON)) == 0
                                ) {
                                    // Only the first key-down acts, so holding Enter does not send
                                    // more than once.
                                    if (event.type == KeyEventType.KeyDown && native.repeatCount == 0) {
                                        if (first != null) {
                                            dismissed = partial
                                            chat.completeMention(thread, composer, partial, first)
                                        } else if (composer.canSend) composer.send()
                                    }
                                    return@onPreviewKeyEvent true
                                }
                                // Tab completes the first suggestion only on key-down. Any other
                                // key, or Tab with no suggestion, passes through to the field.
                                if (first == null || event.type != KeyEventType.KeyDown || event.key != Key.Tab) {
                                    false
                                } else {
                                    dismissed = partial
                                    chat.completeMention(thread, composer, partial, first)
                                    true
                                }
                            }
                            .semantics {
                                // An explicit label wins, then the shared name, then "Your
                                // message".
                                contentDescription = label ?: if (sharedWith != null) "Message $sharedWith" else "Your message"
                            },
                        textStyle = ChiefType.body.text.copy(color = colors.text),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        maxLines = if (writing) 3 else 1,
                        visualTransformation = ChatComposerLists.visual(field),
                        cursorBrush = SolidColor(colors.accent),
                        decorationBox = { inner ->
                            Box {
                                // The placeholder checks the composer's draft, which the field is
                                // kept in step with, rather than the field text itself.
                                if (composer.draft.isEmpty()) {
                                    ChiefText(placeholder, ChiefType.body, colors.textMuted)
                                }
                                inner()
                            }
                        },
                    )
                    recordControl()
                    val canSend = composer.canSend
                    // Sending happens only when canSend is true; otherwise the button is drawn in
                    // the soft colours and ignores taps.
                    Box(
                        Modifier.size(TOUCH)
                            .clickable(canSend, role = Role.Button) { composer.send() }
                            .semantics { contentDescription = "Send" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier.size(40.dp)
                                .background(if (canSend) colors.accent else colors.accentSoft, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            ChiefIconView(
                                ChiefIcon.SEND,
                                if (canSend) colors.onAccent else colors.textMuted,
                                18.dp,
                                2.0f,
                            )
                        }
                    }
                }
            }
        }
        val recipient = composer.recipient
        // Shown while writing in a private thread whose recipient value starts with "@".
        if (writing && !thread.shared && recipient != null && recipient.value.startsWith("@")) {
            ChiefText(
                "Messages go to this agent under its saved settings.",
                ChiefType.small.at(12.0f),
                colors.textMuted,
                Modifier.padding(start = Tokens.Space.s4),
            )
        }
    }
}

/**
 * The chip's drawn square; the remove button's target overflows it.
 */
private val PHOTO_CHIP_SIZE = 64.dp
/**
 * Passed to ChatPhotos.decode as the size bound for thumbnails from bytes and from files.
 */
private const val PHOTO_CHIP_THUMBNAIL = 160

/**
 * Square thumbnail chip for a pending photo, with a remove button overlaid on its top-end corner.
 */
@Composable
internal fun PhotoChip(
    photo: ChatPhoto,
    onRemove: () -> Unit,
) {
    val colors = Chief.colors
    // Keyed on the photo id. In-memory bytes are decoded during composition; an empty byte array
    // gives no image.
    var image by remember(photo.id) {
        mutableStateOf<ImageBitmap?>(
            if (photo.bytes.isNotEmpty()) {
                ChatPhotos.decode(photo.bytes, PHOTO_CHIP_THUMBNAIL)?.asImageBitmap()
            } else {
                null
            },
        )
    }
    // A photo backed by a stored file takes its thumbnail from that file.
    LaunchedEffect(photo.id) {
        // For a file-backed photo, the file's thumbnail replaces any image from bytes. If reading
        // fails, image becomes null and the named placeholder shows.
        val file = photo.attachment.file ?: return@LaunchedEffect
        image = localFileThumbnail(file, PHOTO_CHIP_THUMBNAIL)
    }
    val bitmap = image
    Box(Modifier.size(PHOTO_CHIP_SIZE)) {
        if (bitmap != null) {
            // A photo from bytes is cropped to fill the square. A file-backed one is fitted above
            // its file name.
            val file = photo.attachment.file
            if (file == null) {
                Image(
                    bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .size(PHOTO_CHIP_SIZE)
                        .clip(RoundedCornerShape(Tokens.Radius.md)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        bitmap,
                        contentDescription = null,
                        modifier = Modifier.weight(1f),
                        contentScale = ContentScale.Fit,
                    )
                    ChiefText(file.name, ChiefType.small, colors.text, maxLines = 1)
                }
            }
        } else {
            // With no image, a sunken square shows the file name, or "File" when there is no file.
            Box(
                Modifier
                    .size(PHOTO_CHIP_SIZE)
                    .background(colors.sunken, RoundedCornerShape(Tokens.Radius.md)),
            ) {
                ChiefText(photo.attachment.file?.name ?: "File", ChiefType.small, colors.text)
            }
        }
        // The touch target is pushed 20dp right and 20dp up, so it centres near the chip's corner
        // while the 24dp circle stays small.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(20.dp, (-20).dp)
                .size(TOUCH)
                .clickable(role = Role.Button, onClick = onRemove)
                .semantics {
                    // Names the file when there is one, so each remove button reads differently to
                    // screen readers.
                    contentDescription = "Remove " + (photo.attachment.file?.name ?: "photo")
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(24.dp)
                    .background(colors.surface, CircleShape)
                    .border(Tokens.Border.hairline, colors.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                ChiefIconView(ChiefIcon.CLOSE, colors.textSecondary, 12.dp)
            }
        }
    }
}

/** A thumbnail of the stored file [file], at most [maxSide] on its longer side; null if unreadable. */
private suspend fun localFileThumbnail(file: ai.selrira.chief.client.places.ChatStoredFile, maxSide: Int): ImageBitmap? =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Runs on the IO dispatcher. An IOException gives null; any other exception reaches the
        // caller.
        try {
            ChatPhotos.decode(file.source().readBytes(), maxSide)?.asImageBitmap()
        } catch (e: java.io.IOException) {
            null
        }
    }

/** A pill-shaped chip with an optional leading icon and a trailing close target that calls [onRemove]. */
@Composable
fun ComposerChip(label: String, icon: ChiefIcon?, key: String, onRemove: () -> Unit) {
  // The key becomes the close target's content description, not visible text.
  val c = Chief.colors
  Row(
    modifier =
      Modifier.heightIn(min = 26.dp)
        .background(c.accentSoft, CircleShape)
        .padding(start = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (icon != null) {
      ChiefIconView(icon, c.accentText, 12.dp)
    }
    ChiefText(label, ChiefType.ui.at(13.5f), c.accentText, maxLines = 1)
    // The close target is a full touch target, so the chip grows to at least that height despite
    // its 26dp minimum.
    Box(
      modifier =
        Modifier.size(TOUCH)
          .clickable(role = Role.Button, onClick = onRemove)
          .semantics { contentDescription = key },
      contentAlignment = Alignment.Center,
    ) {
      ChiefIconView(ChiefIcon.CLOSE, c.accentText, 12.dp)
    }
  }
}

/** A round tool button: a 40dp circle inside a full touch target, dimmed when [pending]. */
@Composable
fun ComposerTool(
  icon: ChiefIcon,
  key: String,
  enabled: Boolean = true,
  pending: Boolean = !enabled,
  iconRotation: Float = 0f,
  onClick: () -> Unit,
) {
  // enabled and pending are separate: a caller can dim a button that still takes clicks, or
  // disable one without dimming it.
  val c = Chief.colors
  Box(
    modifier =
      Modifier.size(TOUCH)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .alpha(if (pending) 0.45f else 1f)
        .semantics { contentDescription = key },
    contentAlignment = Alignment.Center,
  ) {
    // The alpha applied above covers this circle and icon, so pending dims the whole drawn button.
    Box(Modifier.size(40.dp).background(c.subtle, CircleShape), contentAlignment = Alignment.Center) {
      ChiefIconView(
        icon,
        c.textSecondary,
        18.dp,
        modifier = Modifier.rotate(iconRotation)
      )
    }
  }
}

/** A warning row above the field: an alert icon, the notice text and a choose button. */
@Composable
fun ComposerFileNotice(
  summary: String,
  onChoose: () -> Unit,
) {
  val c = Chief.colors
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .background(c.warningSoft, RoundedCornerShape(Tokens.Radius.md))
        .padding(start = Tokens.Space.s3, end = Tokens.Space.s1),
    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ChiefIconView(ChiefIcon.ALERT, c.warning, 16.dp)
    // The text takes the remaining width, leaving the button at its natural size on the right.
    ChiefText(
      summary,
      ChiefType.small,
      c.text,
      modifier = Modifier.weight(1f).padding(vertical = Tokens.Space.s2),
    )
    TextButton(onClick = onChoose) { ChiefText("Choose files…", ChiefType.small, Chief.colors.text) }
  }
}

/** A small chip with a spinner over a [kind] caption; the spinner shows progress when [level]
 *  is known and spins indefinitely otherwise. */
@Composable
fun PreparingChip(kind: String, level: Float?) {
    val c = Chief.colors
    // Truncated and clamped. Example: 0.456 gives 45, 1.3 gives 100, and -0.2 gives 0.
    val pct = level?.let { (it * 100).toInt().coerceIn(0, 100) }
    Column(
        modifier = Modifier
            .size(64.dp)
            .background(c.sunken, RoundedCornerShape(Tokens.Radius.md))
            .padding(4.dp)
            .semantics(mergeDescendants = true) {
                // The merged semantics report the clamped percent, so screen readers see 0 to 100
                // even when level is out of range.
                contentDescription = if (pct != null) "$kind, $pct percent" else kind
                if (pct != null) {
                    progressBarRangeInfo = ProgressBarRangeInfo(pct / 100f, 0f..1f)
                }
            },
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (level != null) {
            val ring = c.line
            // The determinate ring is handed the raw level, not the clamped percent.
            CircularProgressIndicator(
                progress = { level },
                color = c.accent,
                strokeWidth = 2.5.dp,
                trackColor = ring,
                modifier = Modifier.size(22.dp),
            )
        } else {
            // Without a level, the indeterminate ring spins.
            CircularProgressIndicator(
                color = c.accent,
                strokeWidth = 2.5.dp,
                modifier = Modifier.size(22.dp),
            )
        }
        ChiefText(
            kind,
            ChiefType.small.at(11f),
            color = c.textSecondary,
            maxLines = 1,
        )
    }
}

/**
 * Lists each suggestion as a row with an icon, a title and an optional monospace detail. Tapping a
 * row calls onPick with that item.
 */
@Composable
internal fun SuggestionList(items: List<ComposerSuggestion>, onPick: (ComposerSuggestion) -> Unit) {
    val c = Chief.colors
    // A traversal group, so screen readers go through the suggestions together before moving on.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = Tokens.Space.s2)
            .background(c.surface, RoundedCornerShape(Tokens.Radius.md))
            .border(Tokens.Border.hairline, c.line, RoundedCornerShape(Tokens.Radius.md))
            .padding(4.dp)
            .semantics { isTraversalGroup = true },
    ) {
        // Each row is at least the touch height and is clickable across its full width.
        for (item in items) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) { onPick(item) }
                    .padding(horizontal = Tokens.Space.s2),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefIconView(item.icon, tint = c.textSecondary, size = Tokens.Size.iconSmall)
                Column(modifier = Modifier.weight(1f)) {
                    ChiefText(item.title, ChiefType.ui.at(13.5f), color = c.text, maxLines = 1)
                    // The detail line appears only when the suggestion has one.
                    item.detail?.let {
                        ChiefText(it, ChiefType.mono.at(11f), color = c.textMuted, maxLines = 1)
                    }
                }
            }
        }
    }
}
