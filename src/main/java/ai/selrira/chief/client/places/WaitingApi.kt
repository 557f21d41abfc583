package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.OwnerClient
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.ZoneId

/**
 * Reading what is waiting on the owner and answering it: the owner client
 * serves /waiting, the tool client carries the answers.
 */
public class WaitingApi(private val owner: OwnerClient, private val tools: ToolClient) {

    /** What is waiting on the owner. */
    public suspend fun read(): Waiting = Waiting.of(owner.get("/waiting"))

    /**
     * Sends the action's tool call. A holdable action comes back as a
     * HeldAllow that can be undone. A snooze's end is filled in from
     * `now` and `timeZone`.
     */
    public suspend fun answer(
        action: WaitingAction,
        text: String? = null,
        now: Instant = Instant.now(),
        timeZone: ZoneId = ZoneId.systemDefault()
    ): HeldAllow? {
        // An action without a tool sends nothing and returns null, so a caller gets no HeldAllow
        // for it.
        pre(action.tool != null) { "only an answer with a tool is sent" }
        val tool = action.tool ?: return null
        // The snooze end is filled in before the check below, so the check sees the input that is
        // actually sent.
        val input = WaitingLater.filled(tool.name, action.input(text), now, timeZone)
        post(
            !WaitingLater.snoozes(tool.name, input) ||
                WaitingLater.end(input)?.isAfter(now) == true
        ) { "a snooze sent carries an end in the future" }
        val raw = tools.call(tool.name, input)
        // Only a holdable action is wrapped; any other reply is dropped and null returned.
        return if (action.holdable) HeldAllow.of(raw) else null
    }

    /** Undo a held allow. */
    public suspend fun undo(allow: HeldAllow) {
        allow.undo(tools)
    }

    /** Bring back a cleared card or question (chief_waiting_bring_back). */
    public suspend fun bringBack(item: String) {
        // Accepts "card:" or "question:" followed by 1 to 300 non-space characters, e.g.
        // "card:abc".
        pre(item.matches(Regex("^(card|question):\\S{1,300}$"))) { "an item Chief cleared" }
        tools.call("chief_waiting_bring_back", ChiefJson.objectOf("item" to item))
    }

    /** One page of approval history, with its access entries when sent (chief_approval_history). */
    public suspend fun approvalHistory(
        query: String,
        before: String?,
        accessBefore: String?
    ): ApprovalHistoryPage {
        // At most one of the two cursors may be set, so a request pages either the entries or the
        // access entries.
        pre(query.length <= 200 && (before == null || accessBefore == null)) {
            "a bounded approval history request"
        }
        val raw = tools.call(
            "chief_approval_history",
            ChiefJson.objectOf(
                "query" to query,
                "before" to before,
                "accessBefore" to accessBefore
            )
        )
        // Missing entries make the reply unreadable, but single entries that fail to parse are
        // dropped. Access stays null when the reply has none.
        return ApprovalHistoryPage(
            (raw.get("entries")?.array ?: throw ChiefError.unreadable("chief_approval_history"))
                .mapNotNull { v -> ApprovalHistoryEntry.of(v) },
            raw.get("next")?.string,
            raw.get("access")?.array?.mapNotNull { v -> ApprovalHistoryEntry.of(v) },
            raw.get("nextAccess")?.string
        )
    }

    /**
     * Look up one command approval by its use id (chief_card_list kind "use"),
     * paging through at most ten pages.
     */
    public suspend fun commandUse(ref: String): CommandRead {
        pre(ref.isNotEmpty() && ref.length <= 200) { "a use by its id" }
        var cursor: String? = null
        // Ten pages of 100 cards each, so at most 1000 uses are searched before NotFound.
        repeat(10) {
            val reply = tools.call(
                "chief_card_list",
                ChiefJson.objectOf("state" to "all", "kind" to "use", "limit" to 100, "cursor" to cursor)
            )
            val cards = reply.get("cards")?.array ?: throw ChiefError.unreadable("chief_card_list")
            val use = cards.firstOrNull { it.get("ref")?.string == ref }
            if (use != null) {
                val result = when {
                    // Any state other than "waiting", including a missing one, counts as answered.
                    use.get("state")?.string != "waiting" -> CommandRead.Answered
                    else -> CommandUse.of(ref, use.get("detail"))?.let(CommandRead::Waits) ?: CommandRead.CantShow
                }
                // The card matched by its ref, so a waiting use carries that same id.
                post(result !is CommandRead.Waits || result.use.id == ref) { "the use asked for" }
                return result
            }
            // No next cursor means the last page was searched.
            cursor = reply.get("next")?.string ?: return CommandRead.NotFound
            // An empty cursor or one over 500 characters ends the search instead of being sent
            // back.
            if (cursor.isEmpty() || cursor.length > 500) return CommandRead.NotFound
        }
        return CommandRead.NotFound
    }

    /**
     * Answer a command approval through chief_approval_decide, quoting the
     * command shown. An allow is sent held and comes back as a HeldAllow.
     */
    public suspend fun decideCommand(use: CommandUse, allow: Boolean): HeldAllow? {
        // The shown command and the hold flag go only with an allow; a deny sends null for both.
        val raw = tools.call(
            "chief_approval_decide",
            ChiefJson.objectOf(
                "approvalId" to use.id,
                "kind" to "use",
                "decision" to if (allow) "allow" else "deny",
                "shown" to if (allow) use.shown else null,
                "hold" to if (allow) true else null
            )
        )
        return if (allow) HeldAllow.of(raw) else null
    }
}
