package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReaction
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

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
        // When words is false the text may be blank, and Copy text and Select text are left out of
        // the menu.
        pre(!words || text.isNotBlank()) { "words to copy and select" }
        // Only the prefix is checked; the rest of the link is taken as given.
        pre(link.startsWith("chief://")) { "a message's link is a chief:// link" }
        pre(mention == null || mention.first.isNotBlank()) { "a mention names whom it is for" }
        // Because a selected reaction must be one of the message's reactions, any selection means
        // the Reactions item is shown.
        pre(selectedReaction == null || reactions.any { it.emoji == selectedReaction }) { "the person's reaction is one of the message's" }
    }

    /** The same actions with "Edit" offered; one that already offers it is kept as it is. */
    fun withEdit(edit: () -> Unit): ChatMessageActions =
        if (this.edit != null) this else ChatMessageActions(
            id, text, link, reply, copyFull, withdraw, react, selectedReaction, reactions, branch,
            mention, askChief, openDiscussion, nameDiscussion, details, viewer, words, replyWithQuote, edit,
        )

    /**
     * Its words are also its identity in the each-action-once check.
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
        /**
         * There are always three groups in this order, even when one is empty. Within each group,
         * the list order is the menu order.
         */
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
        /**
         * Uniqueness is checked by label, so two actions with the same words fail even when their
         * callbacks differ. Copy link is built unconditionally, so the first half holds whenever
         * this runs.
         */
        post(
            all[0].any { it.words == "Copy link" } &&
                all.flatten().map { it.words }.toSet().size == all.flatten().size,
        ) { "each action once, Copy link always" }
        return all
    }
}
