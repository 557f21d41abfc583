package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DraftDestination
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.onFocusChanged
import ai.selrira.chief.guard.onPreviewKeyEvent
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.os.SystemClock
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // This is an identity check, not equality. Recovery prompts, the reply chip and participant
    // loading apply only to the thread's own composer.
    val isCurrent = composer === thread.composer
    // The early return skips every remember below. When the conversation is no longer ended, all
    // composer state starts fresh.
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
    var focused by remember(thread) { mutableStateOf(false) }
    // Focus-loss callbacks may not run when the thread or chat changes or this leaves composition.
    // Clearing here keeps chat.composerFocused from staying true.
    DisposableEffect(chat, thread) {
        onDispose { chat.composerFocused = false }
    }
    var folded by remember(thread) { mutableStateOf(false) }
    // This starts from the current key, so opening a thread does not fold. The composer folds only
    // when a later send is queued and the key changes.
    var previousSend by remember(thread, composer) { mutableStateOf(composer.lastQueuedSendKey) }
    LaunchedEffect(composer, composer.lastQueuedSendKey) {
        if (composer.lastQueuedSendKey != previousSend) {
            folded = true
        }
        previousSend = composer.lastQueuedSendKey
    }
    var expanded by remember(thread) { mutableStateOf(false) }
    // The stored caret is clamped into the draft. For example, a draft "hi" with caretStart 5
    // gives a selection start of 2 rather than an out-of-range TextRange.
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
    // If no target was recorded, the composer in scope when the result arrives is used.
    var attachTarget by remember { mutableStateOf<ChatThread.Composer?>(null) }
    var dismissed by remember(thread.id) { mutableStateOf<String?>(null) }
    // A picker that is cancelled or returns nothing attaches nothing. The target is cleared before
    // attaching, so a later result cannot reuse it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val target = attachTarget ?: composer
        attachTarget = null
        if (uris.isNotEmpty()) {
            scope.launch { target.attachFiles(context, thread, uris) }
        }
    }
    var openMenu by remember(thread, composer) { mutableStateOf<ComposerMenu?>(null) }
    var lastDismissedMenu by remember(thread, composer) { mutableStateOf<ComposerMenu?>(null) }
    var lastDismissedAtMs by remember(thread, composer) { mutableStateOf(0L) }

    fun closeMenu() {
        openMenu = null
    }

    // The dismissal is recorded only if this menu was the one open, so a stray outside-dismiss for
    // another menu cannot start an echo window.
    fun dismissMenuFromOutside(menu: ComposerMenu) {
        if (openMenu != menu) return
        openMenu = null
        lastDismissedMenu = menu
        lastDismissedAtMs = SystemClock.uptimeMillis()
    }

    // A tap outside an open menu closes it through dismissMenuFromOutside, and that same tap can
    // then land on the menu's own button and reach here. The elapsed time is taken before any
    // state changes. If the dismiss happened within ComposerMenuPolicy's echo window, this toggle
    // is swallowed.
    fun toggleMenu(menu: ComposerMenu, onOpen: () -> Unit = {}) {
        val sinceDismiss = SystemClock.uptimeMillis() - lastDismissedAtMs
        if (openMenu == menu) {
            closeMenu()
            return
        }
        // The tap that dismissed this menu from outside must not reopen it.
        if (lastDismissedMenu == menu && !ComposerMenuPolicy.shouldOpen(menu, openMenu, lastDismissedMenu, sinceDismiss.coerceAtLeast(0L))) {
            // The record is cleared so only one echo is swallowed. The next tap on the same button
            // opens the menu even if it comes quickly.
            lastDismissedMenu = null
            return
        }
        openMenu = menu
        onOpen()
    }

    // Back closes the open menu first. The handler is enabled only while a menu is open.
    BackHandler(openMenu != null) { openMenu = null }
    val imeVisible = WindowInsets.isImeVisible
    var imeWasVisible by remember(thread) { mutableStateOf(false) }
    // Folds the composer when the keyboard goes from visible to hidden. A hide only counts if
    // imeWasVisible was set first. When a menu or the expanded editor is open, the flag stays set,
    // so closing them re-runs this effect and can still fold.
    LaunchedEffect(imeVisible, openMenu, expanded) {
        if (imeVisible) {
            imeWasVisible = true
            return@LaunchedEffect
        }
        if (!imeWasVisible || openMenu != null || expanded) return@LaunchedEffect
        // A change to any key restarts this effect and cancels the wait. A keyboard that reappears
        // within 150 ms therefore never folds the composer.
        delay(150L)
        if (ComposerMenuPolicy.shouldFoldOnImeHide(imeVisible, imeWasVisible, focused, expanded, openMenu != null)) {
            focusManager.clearFocus(force = true)
            folded = true
        }
        imeWasVisible = false
    }
    // This effect is keyed on thread.id only. isCurrent is read once at launch and is not
    // re-checked if it changes later.
    LaunchedEffect(thread.id) {
        if (isCurrent) {
            if (thread.shared) {
                thread.readParticipants()
            } else {
                chat.refreshRecipients()
            }
        }
    }
    // focusRequest is a counter: 0 or less means no request. focusTaken remembers the last one
    // handled, so a recomposition or re-entry does not grab focus again.
    LaunchedEffect(composer.focusRequest) {
        if (composer.focusRequest <= 0L || composer.focusRequest == composer.focusTaken) return@LaunchedEffect
        // The request is marked taken before focusing. If focusing fails, the request is not
        // retried.
        composer.focusTaken = composer.focusRequest
        folded = false
        // Waiting one frame lets folded = false take effect and the field attach its
        // FocusRequester before focus is requested.
        withFrameNanos { }
        try {
            // requestFocus throws IllegalStateException when the requester is not attached to any
            // node.
            focus.requestFocus()
            keyboard?.show()
        } catch (e: IllegalStateException) {
            // The field is not attached yet; the request is dropped.
        }
    }
    var chooseLegacyServer by remember(thread.id) { mutableStateOf(false) }
    if (chooseLegacyServer) {
        AlertDialog(
            { chooseLegacyServer = false },
            {
                TextButton({
                    chooseLegacyServer = false
                    composer.recoverEarlierOnThisServer()
                }) { Text("Use this server") }
            },
            {
                TextButton({ chooseLegacyServer = false }) { Text("Cancel") }
            },
            { Text("Older records") },
            {
                // Falls back to the words "this server" when no API or server is set.
                val origin = chat.api?.server?.origin ?: "this server"
                Text(
                    "These older records did not save a server address. Use " + origin +
                        " only if it is where you originally wrote them. Original message keys are retained; uncertain messages reconcile before retrying."
                )
            },
        )
    }
    val here = agentHere(chat, thread)
    // The precedence order is: shared name, recipient label, group mode, the agent here, then
    // "Chief".
    val audience = sharedWith ?: composer.recipient?.label ?: if (composer.groupMode) {
        "selected sessions"
    } else {
        here ?: "Chief"
    }
    if (isCurrent && thread.reviewingRecoveries) {
        RecoveredDraftSheet(
            thread,
            sharedWith ?: chat.title(thread.id),
            { restored -> thread.restoreDraft(restored) },
            { thread.clearParsedSpecs() },
        )
    }
    if (expanded) {
        // The expanded editor keeps its own value, seeded from the inline field. It re-syncs from
        // the composer on any draft or caret change, using the same clamping as the inline field.
        var full by remember(thread, composer) { mutableStateOf(field) }
        var fullCaret by remember(thread, composer) { mutableStateOf(composer.caretRevision) }
        val fullFocus = remember { FocusRequester() }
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
    // A partial the user has already completed or dismissed produces no suggestions.
    val partial = ComposerTypedAt.partial(composer.draft)?.takeIf { it != dismissed }
    val suggested = partial?.let { suggestions(chat, thread, it) } ?: emptyList()
    // A destination problem on the thread wins over the composer's own send problem, which wins
    // over its send failure.
    val sendProblem = thread.sendDestinationProblem ?: composer.sendProblem ?: composer.composerSendFailure
    val suggestionRevision = composer.suggestionRevision
    // Advice and the move confirmation reset whenever suggestionRevision changes.
    var advice by remember(thread, suggestionRevision) { mutableStateOf<DraftDestination?>(null) }
    var confirmMove by remember(thread, suggestionRevision) { mutableStateOf(false) }
    // This is debounced by 550 ms, and a new revision cancels a pending lookup. Nothing is
    // suggested without a space or when the draft is blank.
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
                    // The advice is captured before it is cleared, so the move still has its
                    // target.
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
    // && binds tighter than ||. Photos, a voice memo or a file being prepared keep the composer in
    // writing mode even when it is folded or unfocused.
    val writing = !folded && focused || composer.photos.isNotEmpty() ||
        composer.voiceMemo != null || composer.preparingName != null
    val shape = RoundedCornerShape(if (writing) 20.dp else 24.dp)
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        val candidate = advice
        if (candidate != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                TextButton({
                    scope.launch {
                        // If confirmation is needed, advice stays set so the dialog's Move button
                        // can read it.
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
        if (isCurrent && thread.hasLegacyRecovery) {
            TextButton({ chooseLegacyServer = true }) { Text("Recover older drafts") }
        }
        composer.replyingUnder.takeIf { isCurrent }?.let { pending ->
            ReplyingUnderChip(chat, thread, pending)
        }
        composer.fileNotice?.let { ComposerFileNotice(it) { composer.dismissFileNotice() } }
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
                if (suggested.isNotEmpty()) {
                    SuggestionList(suggested) { choice ->
                        dismissed = partial
                        chat.completeMention(thread, composer, partial, choice)
                    }
                }
            }
            // A problem is shown only when something could be sent or a send has already failed.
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
            if (writing || focused) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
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
                    // The limit counts photos only: at most 5. Attaching is also blocked while a
                    // voice memo exists or is recording.
                    val canAttach = composer.photos.size < 5 && composer.voiceMemo == null && !composer.recordingVoice
                    ComposerTool(ChiefIcon.PAPERCLIP, "Attach files", canAttach, !canAttach) {
                        closeMenu()
                        // The composer is captured at launch, so files go to the composer that
                        // opened the picker even if it changes while the picker is open.
                        attachTarget = composer
                        launcher.launch(arrayOf("*/*"))
                    }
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
                    ComposerTool(ChiefIcon.EXPAND, "Expand the editor", !composer.recordingVoice) {
                        closeMenu()
                        expanded = true
                    }
                    val participantsError = thread.participantsError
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
                    // When collapsed, the recipient or mention control sits inline with the field.
                    // In writing or focused mode it moves to the tool row above.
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
                    val placeholder = hint ?: when {
                        sharedWith != null -> "Message $sharedWith"
                        composer.groupMode -> "Message the selected sessions\u2026"
                        // The recipient was checked for null in this same branch. It is read a
                        // second time here.
                        composer.recipient != null -> "Tell " + composer.recipient!!.label + " what to do\u2026"
                        else -> if (here != null) "Message $here\u2026" else "Message Chief privately"
                    }
                    BasicTextField(
                        value = field,
                        onValueChange = { next ->
                            try {
                                field = ChatComposerLists.typed(field, next)
                                val text = field.text
                                // Typing a different partial mention clears the dismissal, so
                                // suggestions show again. The partial that was just completed
                                // stays hidden.
                                if (ComposerTypedAt.partial(text) != dismissed) {
                                    dismissed = null
                                }
                                // The comparison with composer.draft runs before writeField. That
                                // way only real text changes unfold the composer and close the
                                // mention or lists menu, while caret-only moves do neither.
                                if (text != composer.draft && focused) {
                                    folded = false
                                    if (openMenu == ComposerMenu.MENTION || openMenu == ComposerMenu.LISTS) {
                                        closeMenu()
                                    }
                                }
                                composer.writeField(field)
                            } catch (e: Throwable) {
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
                                if ((event.key == Key.Enter || event.key == Key.NumPadEnter) && native.deviceId != -1 &&
                                    field.composition == null &&
                                    (native.metaState and (android.view.KeyEvent.META_SHIFT_ON or android.view.KeyEvent.META_ALT_ON)) == 0
                                ) {
                                    if (event.type == KeyEventType.KeyDown && native.repeatCount == 0) {
                                        if (first != null) {
                                            dismissed = partial
                                            chat.completeMention(thread, composer, partial, first)
                                        } else if (composer.canSend) composer.send()
                                    }
                                    return@onPreviewKeyEvent true
                                }
                                // Only a Tab key-down with at least one suggestion is handled. It
                                // completes the first suggestion, and returning true consumes the
                                // Tab so focus does not move to the next control.
                                if (first == null || event.type != KeyEventType.KeyDown || event.key != Key.Tab) {
                                    false
                                } else {
                                    dismissed = partial
                                    chat.completeMention(thread, composer, partial, first)
                                    true
                                }
                            }
                            .semantics {
                                contentDescription = label ?: if (sharedWith != null) "Message $sharedWith" else "Your message"
                            },
                        textStyle = ChiefType.body.text.copy(color = colors.text),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        maxLines = if (writing) 3 else 1,
                        visualTransformation = ChatComposerLists.visual(field),
                        cursorBrush = SolidColor(colors.accent),
                        decorationBox = { inner ->
                            Box {
                                // The placeholder follows composer.draft rather than the field's
                                // text.
                                if (composer.draft.isEmpty()) {
                                    ChiefText(placeholder, ChiefType.body, colors.textMuted)
                                }
                                inner()
                            }
                        },
                    )
                    recordControl()
                    val canSend = composer.canSend
                    // The send target stays at touch size while the visible circle is 40 dp. It is
                    // not clickable when the composer cannot send.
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
        // This note appears only for a private thread whose recipient value starts with "@".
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
