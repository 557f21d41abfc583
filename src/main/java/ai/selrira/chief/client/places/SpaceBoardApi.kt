/*
 * Wraps the Chief board tools for one Space: each method checks its arguments with `pre`, builds a
 * JSON argument object, calls one named tool through the shared `ToolClient` and, where needed,
 * reads the reply into a board type. Space ids must match the ULID pattern, and item ids the item
 * pattern; most methods also accept a null Space id, which is passed on as is. Writes other than
 * `put` attach a key from `BoardWords.key()`, while `put` takes the caller's key. `takeBack` is
 * the one method that chains two calls, a release and then `claim`.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.long
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * The Space board, over the Chief tools.
 */
class SpaceBoardApi(private val tools: ToolClient) {
    /**
     * Twenty-six uppercase characters from the Crockford base32 alphabet, which leaves out I, L, O
     * and U; lowercase ids do not match.
     */
    private val ulid = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")
    /**
     * An item is up to nine digits with an optional leading '#', such as "#42" or "42", or 36
     * characters of hex digits and hyphens, with no check on where the hyphens fall.
     */
    private val item = Regex("^(#?\\d{1,9}|[0-9a-fA-F-]{36})$")

    /**
     * What a Space's board holds right now.
     *
     * The count is the turns held, each counted once, read from at most
     * one hundred items.
     */
    suspend fun inProgress(spaceId: String): BoardInProgress {
        pre(spaceId.matches(ulid)) { "a Space id" }
        val arguments = ChiefJson.objectOf(
            "spaceId" to spaceId,
            "view" to "held",
            "limit" to 100,
        )
        val result = tools.call("chief_board_list", arguments)
        val turns = result["items"]?.array ?: throw ChiefError.unreadable("the space's board")
        // At most the first 100 items are read; items `BoardItem.of` cannot read are dropped, and
        // a repeated id keeps only its first item, so a turn listed twice counts once.
        val distinct = turns.take(100).mapNotNull(BoardItem::of).distinctBy { it.id }
        val held = distinct.count { it.state == "held" }
        // The flag is true only when the server sent at least 100 items and at least one was held:
        // 100 items with 3 held gives (3, true), while 99 items with 3 held gives (3, false).
        val progress = BoardInProgress(held, turns.size >= 100 && held > 0)
        // The count comes from at most 100 items, so this check holds whatever the server sends.
        check(ContractKind.POSTCONDITION, progress.count <= 100) { "at most what was read" }
        return progress
    }

    /** A Space is one the board is asked of, or none, for your own. */
    fun space(spaceId: String?): Boolean = spaceId == null || spaceId.matches(ulid)

    /** A Space's whole board. */
    suspend fun list(spaceId: String?): SpaceBoardPage {
        // A null Space id passes and goes out as a null "spaceId".
        pre(space(spaceId)) { "a Space id, or none for your own" }
        val arguments = ChiefJson.objectOf("spaceId" to spaceId, "view" to "all", "limit" to 100)
        return SpaceBoardPage.of(tools.call("chief_board_list", arguments))
    }

    /**
     * Wait, at the server, for the board past [since], up to fifteen seconds.
     *
     * It returns the newest revision.
     */
    suspend fun watch(spaceId: String, since: Long): Long {
        // `since` may be zero; a negative revision fails the precondition before any call.
        pre(space(spaceId) && since >= 0L) { "a Space id and a revision" }
        val arguments = ChiefJson.objectOf(
            "spaceId" to spaceId,
            "since" to since,
            "waitSeconds" to 15,
            "view" to "all",
        )
        val result = tools.call("chief_board_watch", arguments)
        // A missing, non-numeric or negative revision is an error, not a zero.
        return result["revision"]?.long?.takeIf { it >= 0L } ?: throw ChiefError.unreadable("the space's board")
    }

    /** One turn, opened: the item, its log, its card and any setup review. */
    suspend fun show(spaceId: String, itemId: String): BoardItemDetail {
        pre(space(spaceId) && item.matches(itemId)) { "a Space id and an item" }
        val arguments = ChiefJson.objectOf("spaceId" to spaceId, "item" to itemId)
        val result = tools.call("chief_board_show", arguments)
        val turn = result["item"]?.let(BoardItem::of) ?: throw ChiefError.unreadable("the item")
        // Only a path of the form "/agents/add/review/<ULID>" yields a setup id, which is the bare
        // ULID; any other value, or a missing one, gives null rather than an error.
        val setup = result["setupReview"]?.string
            ?.takeIf { it.startsWith("/agents/add/review/") }
            ?.removePrefix("/agents/add/review/")
            ?.takeIf { it.matches(ulid) }
        return BoardItemDetail(turn, RunLog.of(result["log"]), BoardAsk.of(result["card"]), setup)
    }

    /** Answer a card with one of its options. */
    suspend fun answerCard(cardId: String, option: String) {
        // The option must be 1 to 40 characters; the card id is checked by `ChatApi.isUuid`.
        pre(
            ChatApi.isUuid(cardId) && option.length in
                1..40,
        ) { "a card and one of its answers" }
        val arguments = ChiefJson.objectOf("cardId" to cardId, "option" to option)
        tools.call("chief_card_answer", arguments)
    }

    /** Put a turn on a Space's board. */
    suspend fun put(
        spaceId: String?,
        title: String,
        why: String,
        needs: String,
        repository: String,
        idempotencyKey: String,
    ): BoardItem {
        // The length limits apply before trimming, and `why` may be empty.
        pre(
            space(spaceId) && title.isNotBlank() && title.length <= 300 &&
                why.length <= 4000,
        ) { "a Space id and a title" }
        // `needs` must be the first element of some pair in `BoardWords.NEEDS`, and "start_work"
        // also needs a repository that is not blank.
        val kindValid = BoardWords.NEEDS.any { it.first == needs } &&
            !(needs == "start_work" && repository.isBlank())
        pre(kindValid) { "a kind the board holds, with its repository for repository work" }
        pre(idempotencyKey.length in 8..190) { "a retry key" }
        // A `why` that is blank after trimming goes out as null, and the repository is sent only
        // for "start_work", so a repository given with any other kind is dropped.
        val arguments = ChiefJson.objectOf(
            "spaceId" to spaceId,
            "title" to title.trim(),
            "why" to why.trim().ifEmpty { null },
            "needs" to needs,
            "repository" to if (needs == "start_work") repository.trim() else null,
            "idempotencyKey" to idempotencyKey,
        )
        val result = tools.call("chief_board_put", arguments)
        // The reply must carry a readable item; otherwise the call fails even though the tool call
        // itself returned.
        return result["item"]?.let(BoardItem::of) ?: throw ChiefError.unreadable("the item")
    }

    /** Claim a turn. */
    suspend fun claim(spaceId: String?, itemId: String): BoardClaim {
        pre(space(spaceId) && item.matches(itemId)) { "a Space id and an item" }
        // The same tool serves `chiefTake` and `chiefTakeNext`; this call differs in sending a key
        // and no "run" flag.
        val arguments = ChiefJson.objectOf(
            "spaceId" to spaceId,
            "item" to itemId,
            "idempotencyKey" to BoardWords.key(),
        )
        val result = tools.call("chief_board_claim", arguments)
        // The outcome must be 1 to 40 characters and not blank, or the claim is an error. Words
        // that are blank or longer than 2000 characters become null rather than failing.
        val outcome = result["outcome"]?.string?.takeIf { it.isNotBlank() && it.length <= 40 }
            ?: throw ChiefError.unreadable("the claim")
        val words = result["words"]?.string?.takeIf { it.isNotBlank() && it.length <= 2000 }
        return BoardClaim(outcome, words)
    }

    /** Take a turn for a Chief to run. */
    suspend fun chiefTake(spaceId: String?, itemId: String): BoardClaim {
        pre(space(spaceId) && item.matches(itemId)) { "a Space id and an item" }
        // With "run" set and no key, the Chief is asked to run the turn itself.
        val arguments = ChiefJson.objectOf("spaceId" to spaceId, "item" to itemId, "run" to true)
        val result = tools.call("chief_board_claim", arguments)
        val outcome = result["outcome"]?.string?.takeIf { it.isNotBlank() && it.length <= 40 }
            ?: throw ChiefError.unreadable("the answer")
        val words = result["words"]?.string?.takeIf { it.isNotBlank() && it.length <= 2000 }
        return BoardClaim(outcome, words)
    }

    /** Have a Chief take and run the next turn on the board. */
    suspend fun chiefTakeNext(spaceId: String?): BoardClaim {
        pre(space(spaceId)) { "a Space id, or none for your own" }
        // No item is named, so the tool chooses the next turn.
        val arguments = ChiefJson.objectOf("spaceId" to spaceId, "run" to true)
        val result = tools.call("chief_board_claim", arguments)
        val outcome = result["outcome"]?.string?.takeIf { it.isNotBlank() && it.length <= 40 }
            ?: throw ChiefError.unreadable("the answer")
        val words = result["words"]?.string?.takeIf { it.isNotBlank() && it.length <= 2000 }
        return BoardClaim(outcome, words)
    }

    /** Take a turn back: release it, then claim it afresh. */
    suspend fun takeBack(spaceId: String?, itemId: String): BoardClaim {
        pre(space(spaceId) && item.matches(itemId)) { "a Space id and an item" }
        val releaseArguments = ChiefJson.objectOf(
            "spaceId" to spaceId,
            "item" to itemId,
            "why" to "Taken back by its person",
            "idempotencyKey" to BoardWords.key(),
        )
        // The release and the claim are separate calls: if the claim then fails, the turn remains
        // released.
        tools.call("chief_board_release", releaseArguments)
        return claim(spaceId, itemId)
    }

    /** Stop a run. */
    suspend fun stopRun(conversationId: String) {
        // Run ids must be in the full 8-4-4-4-12 hyphenated form.
        pre(conversationId.matches(UUID_RUN)) { "a run" }
        val arguments = ChiefJson.objectOf("conversationId" to conversationId, "controlKey" to BoardWords.key())
        tools.call("chief_work_stop", arguments)
    }

    /** Report a turn done, with its outcome and evidence. */
    suspend fun complete(spaceId: String?, itemId: String, epoch: Long?, outcome: String, evidence: List<String>) {
        // The outcome length is checked before trimming, and `epoch` may be null and is passed on
        // unchanged.
        pre(space(spaceId) && item.matches(itemId) && outcome.isNotBlank() && outcome.length <= 8000) { "a Space id, an item and an outcome" }
        // Each evidence line is checked but not trimmed here; `evidenceLines` produces trimmed
        // lines that fit this rule, as long as there are one to ten of them.
        pre(evidence.size in 1..10 && evidence.all { it.isNotBlank() && it.length <= 2000 }) { "one to ten lines of evidence" }
        val arguments = ChiefJson.objectOf(
            "spaceId" to spaceId,
            "item" to itemId,
            "epoch" to epoch,
            "outcome" to outcome.trim(),
            "evidence" to evidence,
            "idempotencyKey" to BoardWords.key(),
        )
        tools.call("chief_board_complete", arguments)
    }

    /** Release a held turn, optionally naming who may take it next. */
    suspend fun release(spaceId: String?, itemId: String, whoMayTake: String? = null) {
        pre(space(spaceId) && item.matches(itemId)) { "a Space id and an item" }
        // `&&` binds tighter than `||`, so null passes, and any other value must both contain '@'
        // and be at most 254 characters.
        pre(whoMayTake == null || whoMayTake.contains('@') && whoMayTake.length <= 254) { "an email" }
        val arguments = ChiefJson.objectOf(
            "spaceId" to spaceId,
            "item" to itemId,
            "whoMayTake" to whoMayTake?.let(::listOf),
            "idempotencyKey" to BoardWords.key(),
        )
        tools.call("chief_board_release", arguments)
    }

    /** Add words to a turn already made. */
    suspend fun comment(spaceId: String?, itemId: String, text: String) {
        // The 4000-character limit is checked on the untrimmed text.
        pre(space(spaceId) && item.matches(itemId) && text.isNotBlank() && text.length <= 4000) { "a Space id, an item and words" }
        val arguments = ChiefJson.objectOf("spaceId" to spaceId, "item" to itemId, "text" to text.trim(), "idempotencyKey" to BoardWords.key())
        tools.call("chief_board_comment", arguments)
    }

    /** Reopen a finished turn. */
    suspend fun reopen(spaceId: String?, itemId: String) {
        pre(space(spaceId) && item.matches(itemId)) { "a Space id and an item" }
        val arguments = ChiefJson.objectOf("spaceId" to spaceId, "item" to itemId, "idempotencyKey" to BoardWords.key())
        tools.call("chief_board_reopen", arguments)
    }

    companion object {
        private val UUID_RUN = Regex("""^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$""")

        /** Typed evidence, as one trimmed line for each line that is not empty. */
        fun evidenceLines(typed: String): List<String> {
            // Trimming also removes a trailing '\r', so "a\r\n\n b " gives ["a", "b"]. Empty input
            // gives an empty list, which `complete` would reject.
            val lines = typed.split('\n').map(String::trim).filter(String::isNotEmpty)
            // This holds by construction, since every kept line is trimmed and not empty.
            post(lines.none(String::isBlank)) { "no blank lines" }
            return lines
        }
    }
}
