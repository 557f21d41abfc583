/*
 * Builds the long-press menu for one chat message and the sheets that hang off it.
 * ChatMessageActions holds the message's optional callbacks and turns them into ordered groups of
 * menu items. ChatMessageWithActions wraps the message content and publishes a per-message
 * ChatMessageSheets through LocalChatMessageSheets. The long press, the accessibility custom
 * actions, ChatActionsSheet, the emoji browser, ChatWhoReacted and the details dialog all open or
 * close by changing that shared state. Reaction chips and ChatSelectableWords read the same local
 * to open the who-reacted sheet by emoji, or to let the words be selected while a selection is
 * running.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import java.util.Locale
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.border
import ai.selrira.chief.guard.CustomAccessibilityAction
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.onGloballyPositioned
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.customActions
import ai.selrira.chief.theme.ChiefIconView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.ui.text.input.TextFieldValue
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.semantics.heading
import androidx.compose.foundation.layout.height

/**
 * The menu offered over one message, in groups. The only action every message always has is
 * copying its link; everything else is offered only when the message provides it.
 */
class ChatMessageActions(
    val id: String,
    val text: String,

    /** A chief:// link to the message. */
    val link: String,
    private val reply: (() -> Unit)?,
    /** Copies the whole conversation's words. */
    private val copyFull: (() -> Unit)?,
    private val withdraw: (() -> Unit)?,
    val react: ((String) -> Unit)?,
    val selectedReaction: String?,
    val reactions: List<ThreadReaction>,
    /** Starts a private conversation from this message. */
    private val branch: (() -> Unit)?,

    /** Whom to mention, and what mentioning them does. */
    private val mention: Pair<String, () -> Unit>?,
    private val askChief: (() -> Unit)?,
    private val openDiscussion: (() -> Unit)?,
    private val nameDiscussion: (() -> Unit)?,
    /** The details dialog, given what closes it. */
    val details: (@Composable (() -> Unit) -> Unit)?,
    val viewer: String?,
    private val words: Boolean,
    val replyWithQuote: ((String) -> Unit)?,
    private val edit: (() -> Unit)? = null,
) {
    init {
        pre(id.isNotBlank()) { "a message, by its id" }
        pre(!words || text.isNotBlank()) { "words to copy and select" }
        pre(link.startsWith("chief://")) { "a message's link is a chief:// link" }
        pre(mention == null || mention.first.isNotBlank()) { "a mention names whom it is for" }
        // With an empty reactions list, only a null selectedReaction passes, so a message without
        // reactions can never report one of the viewer's.
        pre(selectedReaction == null || reactions.any { it.emoji == selectedReaction }) { "the person's reaction is one of the message's" }
    }

    /** The same actions with "Edit" offered; one that already offers it is kept as it is. */
    fun withEdit(edit: () -> Unit): ChatMessageActions =
        if (this.edit != null) this else ChatMessageActions(
            id, text, link, reply, copyFull, withdraw, react, selectedReaction, reactions, branch,
            mention, askChief, openDiscussion, nameDiscussion, details, viewer, words, replyWithQuote, edit,
        )

    /**
     * The words double as the item's identity: groups checks that they are unique, and both
     * ChatMessageWithActions and ChatActionsSheet compare them with the literal "Select text", so
     * renaming that label changes behaviour.
     */
    class Item(val words: String, val icon: ChiefIcon, val act: () -> Unit)

    /**
     * The menu as its groups, in order, each holding only the actions this message offers. Every
     * action appears once, and Copy link is always in the first group.
     */
    fun groups(
        copyText: () -> Unit,
        selectText: () -> Unit,
        copyLink: () -> Unit,
        reactionsOpen: () -> Unit,
        detailsOpen: () -> Unit,
    ): List<List<Item>> {
        // There are three groups. The first holds direct actions on the message, the second holds
        // Chief and discussion actions, and the third holds reactions and details. listOfNotNull
        // drops each absent callback, so a group can come out empty; ChatActionsSheet filters
        // those out. For example, a message with words false and no callbacks, reactions or
        // details yields [[Copy link], [], []].
        val all = listOf(
            listOfNotNull(
                reply?.let { Item("Reply", ChiefIcon.REPLY, it) },
                mention?.let { (name, run) -> Item(ChatActionWords.mention(name), ChiefIcon.AT, run) },
                Item("Copy text", ChiefIcon.COPY, copyText).takeIf { words },
                Item("Select text", ChiefIcon.DOC, selectText).takeIf { words },
                Item("Copy link", ChiefIcon.LINK, copyLink),
                copyFull?.let { Item("Copy conversation", ChiefIcon.COPY, it) },
                edit?.let { Item("Edit", ChiefIcon.PEN, it) },
                withdraw?.let { Item("Withdraw", ChiefIcon.CLOSE, it) },
            ),
            listOfNotNull(
                askChief?.let { Item("Ask a Chief…", ChiefIcon.AGENT, it) },
                openDiscussion?.let { Item("Open its discussion", ChiefIcon.LIST, it) },
                nameDiscussion?.let { Item("Name as a discussion", ChiefIcon.CHAT, it) },
                branch?.let { Item("Continue privately from here", ChiefIcon.MESSAGE, it) },
            ),
            listOfNotNull(
                // Reactions only when the message has some; details only when they can be shown.
                (if (reactions.isEmpty()) null else Item("Reactions", ChiefIcon.PERSON, reactionsOpen)),
                if (details != null) Item("Message details", ChiefIcon.INFO, detailsOpen) else null,
            ),
        )
        // The postcondition needs Copy link in the first group and no two items with the same
        // words. Copy text and Copy conversation share the COPY icon but not their words, so they
        // pass.
        post(
            all[0].any { it.words == "Copy link" } &&
                all.flatten().map { it.words }.toSet().size == all.flatten().size,
        ) { "each action once, Copy link always" }
        return all
    }
}

/**
 * ReactionCell checks this size against 40–48 dp, and the add-reaction cell in ChatActionsSheet
 * reuses it so the plus cell matches the emoji cells.
 */
val REACTION_CELL = 44.dp

/** One person in the reaction list: face, display name, agent tag and optionally the emoji. */
@Composable
fun WhoRow(reaction: ThreadReaction, viewerId: String?, showEmoji: Boolean) {
    val colors = Chief.colors
    val people: PeopleMap? = LocalPeople.current
    // The viewer id is lowercased with Locale.ROOT before comparing, so a viewer "Ab" matches a
    // reaction whose userId is "ab"; an uppercase userId never matches.
    val isYou = viewerId != null && reaction.userId == viewerId.lowercase(Locale.ROOT)
    // For the viewer, the signed-in account's own face wins. Without one, a FacePerson is built
    // from the reaction's name, or "You", with the third argument true. Other people take their
    // picture from LocalPeople by userId, when a map is provided.
    val face = if (isYou) {
        LocalShellAccount.current?.person?.face ?: FacePerson(reaction.name ?: "You", null, true)
    } else {
        FacePerson(reaction.name ?: "Someone", people?.picture(reaction.userId))
    }
    val label = ChatReactions.name(reaction, viewerId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = Space.S5)
            .semantics(true) {},
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The face slot is fixed at CHAT_FACE wide. With unbounded wrapContentWidth, a wider agent
        // face can extend past the slot instead of pushing the name column along.
        Box(Modifier.width(CHAT_FACE).wrapContentWidth(Alignment.Start, unbounded = true)) {
            // Reactions made by an agent draw an AgentFace whose first mark argument is true only
            // when agentName equals "Chief" in any case; person reactions draw a plain avatar.
            if (reaction.agentId != null) {
                AgentFace(
                    AgentMark.of(reaction.agentName.equals("Chief", ignoreCase = true), reaction.agentId, reaction.agentName),
                    face,
                    CHAT_FACE,
                    colors.surface,
                )
            } else {
                PersonAvatar(face.name, face.picture, isYou, CHAT_FACE, address = face.address)
            }
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f, fill = false), the name takes only the width it needs, yet it is
            // still capped so it truncates at one line before the agent tag is pushed off the row.
            ChiefText(label, ChiefType.uiStrong.at(14f), colors.text, Modifier.weight(1f, fill = false), maxLines = 1)
            if (reaction.agentId != null) {
                // The tag names the owner from the reaction's name, except on the viewer's own
                // agent rows, which pass null.
                ChatAgentTag(if (isYou) null else agentOwnerLabel(reaction.name))
            }
        }
        // ChatWhoReacted passes true only on its all-reactions tab; inside an emoji tab every row
        // would repeat the same emoji.
        if (showEmoji) {
            ChiefText(reaction.emoji, ChiefType.ui.at(18f), colors.text)
        }
    }
}

/** A round, tappable emoji cell in the reaction picker. */
@Composable
fun ReactionCell(emoji: String, label: String, selected: Boolean, onClick: () -> Unit) {
    pre(emoji.isNotEmpty() && label.isNotEmpty()) { "reaction cell needs an emoji and a label" }
    // Drawing.pre returns the checked size, so the cell is drawn at REACTION_CELL only while that
    // value stays inside the touch-target range.
    val cell = Drawing.pre(REACTION_CELL, 40.dp..48.dp) { "reaction cell must stay within the touch-target range" }
    Box(
        modifier = Modifier
            .size(cell)
            .background(
                if (selected) Chief.colors.accentSoft else Chief.colors.surface,
                RoundedCornerShape(50),
            )
            .clickable(role = Role.Button) { onClick() }
            .semantics {
                // The spoken label carries the action words built by the caller (from
                // ThreadReaction.action), not just the emoji that is drawn.
                contentDescription = label
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
    ) {
        ChiefText(emoji, ChiefType.ui.at(22f), Chief.colors.text)
    }
}

// A tappable tab chip with a single-line label; the selected tab uses the accent colours.
@Composable
fun WhoTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = Chief.colors
    // Tabular figures keep tab labels such as an emoji with 12 from changing width as counts
    // change.
    val type = ChiefType.small.at(14f).tabular()
    val shape = RoundedCornerShape(50)
    // The Box carries the TOUCH minimum height and the click, while the background, border and
    // padding sit on the text. The visible pill is therefore smaller than the tappable area.
    Box(
        modifier = Modifier
            .heightIn(min = TOUCH)
            .clickable(
                onClick = onClick,
                role = Role.Tab
            )
            .semantics {
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
        content = {
            ChiefText(
                text = label,
                type = type,
                color = if (selected) {
                    colors.accentText
                } else {
                    colors.textSecondary
                },
                modifier = Modifier
                    .background(
                        color = if (selected) {
                            colors.accentSoft
                        } else {
                            colors.subtle
                        },
                        shape = shape
                    )
                    .border(
                        width = Tokens.Border.hairline,
                        color = if (selected) {
                            colors.accentLine
                        } else {
                            colors.line
                        },
                        shape = shape
                    )
                    .padding(
                        horizontal = Tokens.Space.s3,
                        vertical = 6.0f.dp
                    ),
                maxLines = 1
            )
        }
    )
}

// Composition locals tying the screen-level selection + sheet model to content

val LocalChatSelection: ProvidableCompositionLocal<ChatSelection?> = compositionLocalOf { null }

/**
 * This local stays null outside ChatMessageWithActions. ChatSelectableWords then always allows
 * selection, and reaction chips get no who-reacted action.
 */
val LocalChatMessageSheets: ProvidableCompositionLocal<ChatMessageSheets?> = compositionLocalOf { null }

@Composable
fun ChatMessageWithActions(
    actions: ChatMessageActions?,
    content: @Composable () -> Unit,
) {
    // Without actions, the content is drawn bare: no long press, no sheets and no
    // LocalChatMessageSheets for anything inside it.
    if (actions == null) {
        content()
        return
    }
    val context = LocalContext.current
    // The screen-level selection is used when provided; otherwise each message remembers its own
    // ChatSelection for as long as it stays composed.
    val selection: ChatSelection = LocalChatSelection.current ?: remember { ChatSelection() }
    // Keyed on the message id and the selection, so a slot that starts showing another message
    // gets a new ChatMessageSheets rather than the previous message's sheet state.
    val sheets: ChatMessageSheets = remember(actions.id, selection) { ChatMessageSheets(actions.id, selection) }
    var showEmojis by remember { mutableStateOf(false) }
    // Reset whenever the message or its text changes
    var selectText by remember(actions.id, actions.text) { mutableStateOf(false) }

    // The lambdas follow groups' parameter order: copy text, select text, copy link, open
    // reactions and open details. Opening reactions with "" makes ChatWhoReacted start on its
    // all-reactions tab, because no group has an empty emoji.
    val groups = actions.groups(
        {
            // Copy text writes to the platform clipboard directly under the label "Message", while
            // Copy link goes through ChatClipboard.copy.
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(ClipData.newPlainText("Message", actions.text))
        },
        // Quotable messages select in the sheet; others start selecting the message's own words.
        { if (actions.replyWithQuote != null) selectText = true else selection.select(actions.id) },
        { ChatClipboard.copy(context, actions.link) },
        { sheets.reactions = "" },
        { sheets.details = true },
    )
    // Read once per composition; it is used below to switch the long press off while a selection
    // is running.
    val selecting = sheets.selecting

    // Keyed on the text, so when the words change during a selection, the selection ends rather
    // than pointing into the old words; the effect also runs once when it first enters
    // composition.
    LaunchedEffect(actions.text) {
        if (sheets.selecting) {
            selection.end()
        }
    }
    // The id check leaves a shared selection alone when it belongs to another message.
    DisposableEffect(actions.id, selection) {
        // A message that leaves while selected ends the selection with it.
        onDispose { if (selection.id == actions.id) selection.end() }
    }

    // Close sheets whose data disappeared from the message
    val reactionsGone = sheets.reactions != null && actions.reactions.isEmpty()
    // Both flags are computed during composition, and the effect below clears the matching sheet
    // state. For the frame before the effect runs, the reaction sheet is still kept hidden by the
    // check at the reactions sheet call.
    val detailsGone = sheets.details && actions.details == null
    LaunchedEffect(reactionsGone, detailsGone) {
        if (reactionsGone) {
            sheets.reactions = null
        }
        if (detailsGone) {
            sheets.details = false
        }
    }

    val viewConfiguration = LocalViewConfiguration.current
    // Remembered per platform configuration, so the same wrapper object is provided to the content
    // until the platform configuration changes.
    val heldConfiguration = remember(viewConfiguration) { HeldViewConfiguration(viewConfiguration) }
    CompositionLocalProvider(
        LocalViewConfiguration provides heldConfiguration,
        LocalChatMessageSheets provides sheets,
    ) {
        // Window bounds are written to the selection only while selecting. A null onLongClick
        // disables the long press during a selection, and a tap always ends the selection.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned {
                    if (sheets.selecting) {
                        selection.bounds = it.boundsInWindow()
                    }
                }
                .combinedClickable(
                    onLongClickLabel = "Message actions",
                    onLongClick = if (selecting) null else ({ sheets.actions = true }),
                    onClick = { selection.end() },
                )
                .semantics {
                    // Every menu item becomes a custom action except Select text, followed by one
                    // action per quick reaction when react is set. Each lambda returns true to
                    // report the action as handled.
                    val itemActions = groups.flatten()
                        .filter { it.words != "Select text" }
                        .map { item ->
                            CustomAccessibilityAction(item.words) {
                                item.act()
                                true
                            }
                        }
                    val react = actions.react
                    val reactionActions = if (react != null) {
                        ThreadReaction.quick.map { emoji ->
                            CustomAccessibilityAction(ThreadReaction.action(emoji, actions.selectedReaction)) {
                                react(emoji)
                                true
                            }
                        }
                    } else {
                        emptyList()
                    }
                    customActions = itemActions + reactionActions
                }
        ) {
            content()
        }
    }

    // Closing the sheet also clears selectText, so the next long press shows the menu again
    // instead of the quote selection.
    if (sheets.actions) {
        ChatActionsSheet(
            actions,
            groups,
            selectText,
            {
                sheets.actions = false
                selectText = false
            },
            { showEmojis = true },
        )
    }
    // The emoji browser's open flag lives here rather than in the sheets; the plus cell in
    // ChatActionsSheet sets it after closing the menu.
    if (showEmojis) {
        ChatEmojiBrowser(actions) { showEmojis = false }
    }

    // The sheet is shown only while the message still has reactions, which keeps ChatWhoReacted's
    // non-empty precondition.
    val reactions = sheets.reactions?.takeIf { actions.reactions.isNotEmpty() }
    if (reactions != null) {
        ChatWhoReacted(
            actions.reactions,
            reactions,
            actions.viewer,
            actions.selectedReaction,
            actions.react,
        ) { sheets.reactions = null }
    }
    // The details composable receives the lambda that closes it; a null details while the flag is
    // still set draws nothing until the effect above clears the flag.
    if (sheets.details) {
        val details = actions.details
        if (details != null) {
            details { sheets.details = false }
        }
    }
}

/**
 * The platform's view configuration, held for the message while its actions are composed: the
 * long press that opens the actions sheet uses the platform's own timeout.
 */
private class HeldViewConfiguration(
    base: androidx.compose.ui.platform.ViewConfiguration,
) : androidx.compose.ui.platform.ViewConfiguration by base

@Composable
fun ChatReactionChips(
    reactions: List<ChatReactionGroup>,
    selected: String?,
    react: ((String?) -> Unit)?,
    viewer: String?
) {
    // The caller passes groups that are already built; an empty list fails the precondition
    // instead of drawing an empty row.
    pre(reactions.isNotEmpty()) { "chat reaction chips need a reaction group" }
    val sheets = LocalChatMessageSheets.current
    // The caller hands the reactions over already grouped by emoji.
    val groups = reactions
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A chip counts as the viewer's when its emoji equals selected. react is adapted to take a
        // group and pass on its emoji, and a null react leaves chips that can only open the
        // who-reacted sheet.
        groups.forEach { g ->
            ReactionChip(g, g.emoji == selected, viewer.orEmpty(), react?.let { r -> { group: ChatReactionGroup -> r(group.emoji) } }, sheets)
        }
    }
}

/**
 * Outside any actions wrapper, the words are always selectable. Inside one, they are selectable
 * only during a selection, so the long press reaches the wrapper and opens the actions sheet.
 */
@Composable
fun ChatSelectableWords(content: @Composable () -> Unit) {
    val sheets = LocalChatMessageSheets.current
    if (sheets == null || sheets.selecting) {
        SelectionContainer { content() }
    } else {
        content()
    }
}

@Composable
fun ChatDisclosure(
    title: String,
    expanded: Boolean = false,
    stateKey: String? = null,
    content: @Composable () -> Unit
) {
    pre(title.isNotEmpty()) { "chat disclosure needs a title" }
    pre(stateKey == null || stateKey.isNotEmpty()) { "chat disclosure state key cannot be empty" }
    val c = Chief.colors
    // A state key makes the open/closed state survive configuration changes.
    val state = if (stateKey != null) {
        rememberSaveable(stateKey) { mutableStateOf(expanded) }
    } else {
        remember(title) { mutableStateOf(expanded) }
    }
    val open = state.value
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 28.dp)
                .clickable(role = Role.Button, onClick = { state.value = !state.value })
                .semantics {
                    contentDescription = title
                    // The state description reads the live state, so screen readers announce
                    // Expanded or Collapsed after each toggle.
                    stateDescription = if (state.value) "Expanded" else "Collapsed"
                    role = Role.Button
                },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The chevron is turned a quarter turn when open, so it points down while the content
            // shows.
            ChiefIconView(
                ChiefIcon.CHEVRON,
                tint = c.textSecondary,
                size = 12.dp,
                modifier = Modifier.rotate(if (open) 90f else 0f)
            )
            ChiefText(title, ChiefType.Small, color = c.textSecondary)
        }
        if (open) content()
    }
}

// Read-only selectable copy of a message, with a button to quote the selected part.
@Composable
fun ChatQuoteSelection(
    text: String,
    onClose: () -> Unit,
    onQuote: (selected: String) -> Unit,
) {
    val colors = Chief.colors
    // Rebuilt when the text or the colours change; the TextFieldValue is keyed on it, so either
    // change also clears the current selection.
    val value = remember(text, colors) { Markdown.selection(text, colors) }
    var state by remember(value) { mutableStateOf(TextFieldValue(value)) }
    // min and max order the selection, so a drag from 10 back to 4 quotes characters 4 to 10. A
    // collapsed cursor gives "", which keeps the Quote button disabled.
    val selected = state.text.substring(
        state.selection.min,
        state.selection.max,
    )
    Column(
        Modifier.fillMaxWidth().padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefText("Select text", style = ChiefType.uiStrong, color = colors.text)
            ChiefButton(onClose, kind = ButtonKind.QUIET, compact = true) { Text("Done") }
        }
        // readOnly stops edits, while onValueChange still stores each new value, so the selection
        // handles can move over text that cannot change.
        BasicTextField(
            value = state,
            onValueChange = { state = it },
            readOnly = true,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp),
            textStyle = ChiefType.body.text.copy(color = colors.text),
        )
        ChiefButton(
            onClick = { onQuote(selected) },
            enabled = selected.isNotBlank(),
        ) { Text("Quote") }
    }
}

// A single reaction chip: emoji and count; tap toggles the reaction, long-press shows who reacted.
@Composable
fun ReactionChip(
    group: ChatReactionGroup,
    mine: Boolean,
    me: String,
    onToggle: ((ChatReactionGroup) -> Unit)?,
    sheets: ChatMessageSheets?,
) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(50)
    val names = ChatReactions.names(group.reactions, me)
    // Spoken as the emoji, the count and the names, for example an emoji, "3", then the names from
    // ChatReactions.names with the viewer's id.
    val semantics = "${group.emoji} ${group.reactions.size}, $names"
    val whoReacted: (() -> Unit)? = if (sheets == null) null else {
        { sheets.reactions = group.emoji }
    }
    // A toggle exists only when the caller passes onToggle, and it hands the whole group back.
    val toggle: (() -> Unit)? = if (onToggle == null) null else {
        { onToggle(group) }
    }
    // Tapping falls back to the who-reacted sheet, or does nothing.
    val onClick: () -> Unit = toggle ?: whoReacted ?: {}
    Row(
        Modifier
            .background(
                if (mine) colors.accentSoft else colors.subtle,
                shape,
            )
            .border(
                Tokens.Border.hairline,
                if (mine) colors.accentLine else colors.line,
                shape,
            )
            .combinedClickable(
                onClickLabel = if (onToggle == null) {
                    "Who reacted"
                } else if (mine) {
                    "Remove your reaction"
                } else {
                    "React with ${group.emoji}"
                },
                role = Role.Button,
                onLongClickLabel = "Who reacted",
                onLongClick = whoReacted,
                onClick = onClick,
            )
            .semantics {
                contentDescription = semantics
                selected = mine
            }
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefText(group.emoji, style = ChiefType.ui.at(15f), color = colors.text, maxLines = 1)
        ChiefText(
            "${group.reactions.size}",
            style = ChiefType.small.at(12f).tabular(),
            color = if (mine) colors.accentText else colors.textSecondary,
            maxLines = 1,
        )
    }
}

/*
 * Sheet listing who reacted, with one tab per emoji group and the rows for the chosen tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatWhoReacted(
    reactions: List<ThreadReaction>,
    tab: String,
    viewer: String?,
    selected: String?,
    react: ((String) -> Unit)?,
    close: () -> Unit,
) {
    // An empty list fails here; ChatMessageWithActions only calls this while the message has
    // reactions.
    pre(reactions.isNotEmpty()) { "who reacted list must have reactions" }
    val colors = Chief.colors
    // Groups are rebuilt only when the reactions list changes.
    val groups = remember(reactions) { ChatReactions.groups(reactions) }
    // Start on the requested tab only when a group for it exists; otherwise show all reactions.
    var shown by remember(tab) {
        // An empty tab, or an emoji no group has, falls back to "" (all reactions). Keying on tab
        // resets the chosen tab whenever a different one is requested.
        mutableStateOf(if (groups.any { it.emoji == tab }) tab else "")
    }
    // The all tab lists every reaction; an emoji tab lists only that group's reactions, or none if
    // the group vanished.
    val rows = if (shown.isEmpty()) {
        reactions
    } else {
        groups.firstOrNull { it.emoji == shown }?.reactions.orEmpty()
    }
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(), containerColor = colors.surface) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = Tokens.Space.S4), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ChiefText(
                "Reactions",
                style = ChiefType.subheading,
                color = colors.text,
                modifier = Modifier.padding(horizontal = Tokens.Space.S5).semantics { heading() },
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S2),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                verticalAlignment = Alignment.Top,
            ) {
                // The all tab is labelled from the total reaction count, and each emoji tab with
                // its emoji and group size.
                WhoTab(label = ChatActionWords.all(reactions.size), selected = shown.isEmpty()) { shown = "" }
                groups.forEach { gr -> WhoTab(label = "${gr.emoji} ${gr.reactions.size}", selected = shown == gr.emoji) { shown = gr.emoji } }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
            ) { rows.forEach { r -> WhoRow(reaction = r, viewerId = viewer, showEmoji = shown.isEmpty()) } }
            // Add-reaction button, shown only when there is a selected emoji and a react callback.
            when {
                // The button appears only when the viewer has a reaction and reacting is possible;
                // it closes the sheet first, then calls react with that reaction.
                selected == null || react == null -> Unit
                else -> Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S2),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ChiefButton(onClick = { close(); react(selected) }, kind = ButtonKind.SECONDARY, fullWidth = true) {
                        ButtonText("Add reaction")
                    }
                }
            }
        }
    }
}

/**
 * Bottom sheet of message actions: either the quote selection, or the reaction strip
 * followed by the non-empty action groups separated by hairlines.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatActionsSheet(
    actions: ChatMessageActions,
    groups: List<List<ChatMessageActions.Item>>,
    selectingQuote: Boolean,
    close: () -> Unit,
    browse: () -> Unit,
) {
    val c = Chief.colors
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surface,
    ) {
        val replyWithQuote = actions.replyWithQuote
        // Quote mode needs both the selectText flag and a quote reply. Quoting closes the sheet
        // before replying with the chosen words.
        if (selectingQuote && replyWithQuote != null) {
            ChatQuoteSelection(actions.text, close) { selected ->
                close()
                replyWithQuote(selected)
            }
        } else {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = Tokens.Space.s4),
            ) {
                val react = actions.react
                // The strip is shown only when the message can be reacted to. Each cell closes the
                // sheet before reacting, and the plus cell closes it before opening the emoji
                // browser.
                if (react != null) {
                    Row(
                        Modifier.fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1),
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ThreadReaction.quick.forEach { reaction ->
                            val action = ThreadReaction.action(reaction, actions.selectedReaction)
                            ReactionCell(
                                emoji = reaction,
                                label = action,
                                selected = reaction == actions.selectedReaction,
                                onClick = {
                                    close()
                                    react.invoke(reaction)
                                },
                            )
                        }
                        Box(
                            Modifier.size(REACTION_CELL)
                                .background(c.subtle, RoundedCornerShape(50))
                                .clickable(role = Role.Button) { close(); browse() }
                                .semantics { contentDescription = "Add reaction" },
                            contentAlignment = Alignment.Center,
                        ) {
                            ChiefIconView(ChiefIcon.PLUS, c.textSecondary, Tokens.Size.icon)
                        }
                    }
                }
                // Empty groups are dropped first, so no group draws an empty section. A hairline
                // comes before each group except the first, unless the reaction strip sits above
                // it. For example, with no react and groups [[Copy link], [], [Reactions]], one
                // hairline separates the two remaining groups.
                groups.filter { it.isNotEmpty() }.forEachIndexed { i, rows ->
                    if (i > 0 || actions.react != null) {
                        Box(Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s1).height(Tokens.Border.hairline).background(c.line))
                    }
                    // The sheet closes before the action runs. Select text is the exception when a
                    // quote reply exists: its action sets the selectText flag and the open sheet
                    // switches to ChatQuoteSelection. Without a quote reply, the sheet closes and
                    // selection starts in the message itself.
                    rows.forEach { row ->
                        Row(
                            Modifier.fillMaxWidth()
                                .heightIn(min = TOUCH)
                                // "Select text" keeps the sheet open when a quote reply is possible.
                                .clickable(role = Role.Button) { if (row.words != "Select text" || replyWithQuote == null) close(); row.act() }
                                .padding(horizontal = Tokens.Space.s5),
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChiefIconView(row.icon, c.textSecondary, Tokens.Size.icon)
                            ChiefText(row.words, ChiefType.ui, c.text, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
