/*
 * Wraps one ToolClient to read and change a person's caps by calling named Chief tools. Most
 * methods follow one path: check arguments with pre, send a JSON object built by
 * ChiefJson.objectOf through tools.call, parse the reply with a type's of factory or field
 * accessors, throw ChiefError.unreadable naming the tool when an expected field is missing or does
 * not echo the request, and then assert a post or POSTCONDITION contract. The class keeps no state
 * beyond tools. UsesApi, SpaceGuestsApi, AccountApi and AuthorRunsApi are built fresh over the
 * same client when needed. Org-scoped calls go through tools.inOrg, and the authoring calls wrap
 * their arguments with asRun and return a RunStart.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** A person's caps — listing them, calling one, and everything that follows from that. */
class CapsApi(@JvmField val tools: ToolClient) {

    /** Reads the cap directory. */
    suspend fun directory(): Directory = readDirectory(tools, null)

    // ── The catalog, flat ────────────────────────────────────────────────────────────────

    /** Every cap, each listed once. */
    suspend fun list(): CapList {
        // If the reply yields no caps array, the call fails as unreadable and names chief_list.
        val result = tools.call("chief_list")
        val caps = result["caps"].array ?: throw ChiefError.unreadable("chief_list")
        // Entries that CapSummary.of cannot read are dropped. Repeated capIds then keep their
        // first entry, so ids a, b, a become a, b.
        val list = CapList(caps.mapNotNull(CapSummary::of).distinctBy { it.capId })
        // Comparing the size of the id set with the list size holds by construction after
        // distinctBy, so this guards the dedupe step above.
        post(list.caps.map { it.capId }.toSet().size == list.caps.size) { "each cap is listed once" }
        return list
    }

    /** The caps this person keeps, each listed once. */
    suspend fun held(): List<HeldCap> {
        val result = tools.call("chief_held_cap_list")
        val held = result["held"].array ?: throw ChiefError.unreadable("chief_held_cap_list")
        // This works the same way as list, but dedupes on heldId. Unreadable entries are dropped
        // before the dedupe.
        val list = held.mapNotNull(HeldCap::of).distinctBy { it.heldId }
        // An entry that parses but has an empty heldId fails this contract rather than being
        // filtered out.
        post(list.all { it.heldId.isNotEmpty() }) { "every held cap has an id" }
        return list
    }

    /** The caps this person may call. */
    suspend fun callable(): List<CallableCap> {
        val result = tools.call("chief_caps")
        val caps = result["caps"].array ?: throw ChiefError.unreadable("chief_caps")
        // Unlike list and held, this has no dedupe, so repeated capIds from the reply are all
        // returned.
        val list = caps.mapNotNull(CallableCap::of)
        post(list.all { it.capId.isNotEmpty() }) { "every callable cap has an id" }
        return list
    }

    /** The org's public cap addresses, read from the org's page. */
    suspend fun publicCaps(): List<PublicCapAddress> {
        val result = tools.call("chief_org_show")
        // A reply without publicCaps gives an empty list instead of an unreadable error, unlike
        // the other list reads.
        val addresses = result["publicCaps"].array ?: emptyList()
        val list = addresses.mapNotNull(PublicCapAddress::of)
        post(list.all { it.id.isNotEmpty() && it.capId.isNotEmpty() }) { "every address names itself and its cap" }
        return list
    }

    // ── The caps host, by name ───────────────────────────────────────────────────────────

    /** A cap's hand-over, with its link. */
    suspend fun handOver(capId: String): CapHandOver {
        // The 1..40 length rule on cap ids recurs across most methods here. It checks only length,
        // not characters.
        pre(capId.length in 1..40) { "a cap is named by its id" }
        val result = tools.call("chief_show_cap", ChiefJson.objectOf("capId" to capId))
        // A reply that CapHandOver.of cannot read is unreadable. A readable one must still carry a
        // non-empty url for the post check below.
        val handOver = CapHandOver.of(result) ?: throw ChiefError.unreadable("chief_show_cap")
        post(handOver.url.isNotEmpty()) { "a cap is handed over by its link" }
        return handOver
    }

    // ── The uses page ────────────────────────────────────────────────────────────────────

    /** A page of a cap's uses. */
    suspend fun uses(capId: String, limit: Int): UsePage {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        pre(limit in 1..100) { "a page of 1 to 100 uses" }
        // The bounds are checked here before delegating to a new UsesApi over the same client.
        return UsesApi(tools).page(capId, limit = limit)
    }

    /** Revoke a cap; also lists the caps revoked with it. */
    suspend fun revoke(capId: String): CapRevoked {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        val result = tools.call("chief_revoke", ChiefJson.objectOf("capId" to capId))
        // Any reply whose revoked field is not exactly true, whether false, missing or not a
        // boolean, is treated as unreadable.
        if (result["revoked"].bool != true) throw ChiefError.unreadable("chief_revoke")
        // A missing alsoRevoked gives an empty list. Entries that do not read as strings are
        // dropped.
        val revoked = CapRevoked(true, result["alsoRevoked"].array?.mapNotNull { it.string } ?: emptyList())
        post(revoked.revoked) { "the cap was revoked" }
        return revoked
    }

    /** Take a cap's address down. */
    suspend fun unpublish(capId: String): String {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        // This shares the chief_cap_publish tool with publish and undoPublish, and the publish
        // flag and undo key pick the action. Here publish=false takes the address down.
        val result = tools.call("chief_cap_publish", ChiefJson.objectOf("capId" to capId, "publish" to false))
        val status = result["status"].string
        // Only the exact status "unpublished" is accepted. Any other or missing status is
        // unreadable.
        if (status != "unpublished") throw ChiefError.unreadable("chief_cap_publish")
        check(ContractKind.POSTCONDITION, status == "unpublished") { "the address is down" }
        return status
    }

    /** Publish a cap: it comes back held for an approval, published with its link, or proposed. */
    suspend fun publish(request: CapPublishRequest): CapPublished {
        // hold is always sent as true, which lets the server answer "held". An empty tag list is
        // sent as null rather than an empty array.
        val result = tools.call("chief_cap_publish", ChiefJson.objectOf(
            "capId" to request.capId, "publish" to true, "name" to request.name,
            "under" to request.under, "publicName" to request.publicName,
            "askWrites" to request.askWrites,
            "tags" to request.tags.ifEmpty { null },
            "hold" to true,
        ))
        // The status picks the result. "held" also needs heldPublishOf to read the reply, or it is
        // unreadable. "published" passes on the url text as ChatJson.text gives it. "proposed"
        // carries nothing. A missing status lands in else.
        return when (result["status"].string) {
            "held" -> CapPublished.Held(heldPublishOf(result, request.capId) ?: throw ChiefError.unreadable("chief_cap_publish"))
            "published" -> CapPublished.Published(ChatJson.text(result["url"]))
            "proposed" -> CapPublished.Proposed
            // Anything else is unreadable.
            else -> throw ChiefError.unreadable("chief_cap_publish")
        }
    }

    /** Undo a publish. */
    suspend fun undoPublish(capId: String) {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        // The reply is ignored. The call succeeds unless tools.call itself throws.
        tools.call("chief_cap_publish", ChiefJson.objectOf("capId" to capId, "publish" to true, "undo" to true))
    }

    /** Mark or unmark a cap a favorite. */
    suspend fun favorite(capId: String, favorite: Boolean): Boolean {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        val result = tools.call("chief_cap_favorite", ChiefJson.objectOf("capId" to capId, "favorite" to favorite))
        // The reply must carry a boolean favorite and echo the same capId, or it is unreadable.
        val now = result["favorite"].bool ?: throw ChiefError.unreadable("chief_cap_favorite")
        if (result["capId"].string != capId) throw ChiefError.unreadable("chief_cap_favorite")
        // The server's state must match the request, so asking for true and getting false back
        // fails this POSTCONDITION.
        check(ContractKind.POSTCONDITION, now == favorite) { "the cap is as asked" }
        return now
    }

    /** Forget a held cap. */
    suspend fun removeHeld(heldId: String): Boolean {
        pre(heldId.length in 1..40) { "a held cap is named by its id" }
        val result = tools.call("chief_held_cap_remove", ChiefJson.objectOf("heldId" to heldId))
        // The method either returns true or throws, and never returns false.
        if (result["removed"].bool != true) throw ChiefError.unreadable("chief_held_cap_remove")
        return true
    }

    /** Apply a change to a cap; returns the version it now runs. */
    suspend fun applyChange(capId: String, versionId: String): String {
        pre(capId.length in 1..40 && versionId.length in 1..40) {
            "a cap and its change, by id"
        }
        val result = tools.call("chief_cap_change_apply", ChiefJson.objectOf("capId" to capId, "versionId" to versionId))
        // The applied version is read from the nested cap.versionId. Missing text at either level
        // is unreadable.
        val appliedVersion = ChatJson.text(result["cap"]["versionId"])
            ?: throw ChiefError.unreadable("chief_cap_change_apply")
        // The running version must equal the one asked for. Any other id fails the POSTCONDITION.
        check(ContractKind.POSTCONDITION, appliedVersion == versionId) { "the cap runs the change" }
        return appliedVersion
    }

    /** Ask a cap one to five questions. */
    suspend fun ask(capId: String, questions: List<String>, guest: String): CheckAsked {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        // Each question must be non-blank and at most 4,000 characters, and there must be one to
        // five of them.
        pre(questions.size in 1..5 && questions.all { it.isNotBlank() && it.length <= 4000 }) { "one to five questions" }
        // chief_cap_try also serves fine and tryRun. The argument shape tells them apart:
        // questions and guest here, a fine object in fine, and operation with input in tryRun.
        val result = tools.call(
            "chief_cap_try",
            ChiefJson.objectOf("capId" to capId, "questions" to questions, "guest" to guest),
        )
        val checked = CheckAsked.of(result) ?: throw ChiefError.unreadable("chief_cap_try")
        // The reply must echo the capId and give one answer per question, so three questions with
        // two answers is unreadable.
        if (checked.capId != capId || checked.answers.size != questions.size) throw ChiefError.unreadable("chief_cap_try")
        check(ContractKind.POSTCONDITION, checked.capId == capId) { "the cap asked" }
        return checked
    }

    /** Mark an answer of a cap's check as fine. */
    suspend fun fine(capId: String, checkedAt: String, answer: Int): CheckReceipt {
        // answer is an index into the check's answers. Only answer >= 0 is checked here, and there
        // is no upper bound.
        pre(capId.length in 1..40 && checkedAt.isNotEmpty() && answer >= 0) {
            "an answer of a cap's check"
        }
        val result = tools.call(
            "chief_cap_try",
            ChiefJson.objectOf("capId" to capId, "fine" to ChiefJson.objectOf("checkedAt" to checkedAt, "answer" to answer)),
        )
        // The receipt is read from the reply's check field, not from its top level.
        val receipt = CheckReceipt.of(result["check"]) ?: throw ChiefError.unreadable("chief_cap_try")
        // After marking, the answer index must no longer be listed in receipt.open.
        check(ContractKind.POSTCONDITION, answer !in receipt.open) { "the answer is fine now" }
        return receipt
    }

    /** Make a cap from a draft; returns its id. Throws a conflict when Chief didn't make it. */
    suspend fun makeFromPreview(
        versionId: String,
        text: String,
        lifetime: CapLifetime,
        orgId: String?,
    ): String {
        pre(versionId.length in 1..40) { "a draft, by its version" }
        pre(orgId == null || OrgIds.valid(orgId)) { "an org to make it in, by its id" }
        // The text is trimmed before taking at most 80 characters, and a blank text gives the
        // label "Cap". For example, "  Weekly report  " becomes "Weekly report".
        val label = text.trim().take(80).ifEmpty { "Cap" }
        // With an orgId, the call goes through a client scoped by tools.inOrg. Otherwise it uses
        // the base client.
        val target = orgId?.let { tools.inOrg(it) } ?: tools
        // ttlSeconds and forever are paired. Seconds of 3600 send ttlSeconds 3600 and forever
        // null, while null seconds send ttlSeconds null and forever true.
        val result = target.call(
            "chief_make_cap",
            ChiefJson.objectOf(
                "versionId" to versionId, "label" to label,
                "ttlSeconds" to lifetime.seconds, "forever" to if (lifetime.seconds == null) true else null,
            ),
        )
        // Any status other than "shared", including a missing one, throws CONFLICT with the
        // server's message or a default text, not an unreadable error.
        if (result["status"].string != "shared") {
            val message = ChatJson.text(result["message"])
            throw ChiefError(
                ChiefError.Code.CONFLICT,
                message ?: "Chief didn't make the cap. It may wait for an approval.",
            )
        }
        // The new cap's id is read from the nested cap.capId.
        val capId = ChatJson.text(result["cap"]["capId"]) ?: throw ChiefError.unreadable("chief_make_cap")
        check(ContractKind.POSTCONDITION, capId.isNotEmpty()) { "the cap made" }
        return capId
    }

    /** Chief's suggestions, each once; only one cap's when a cap is named. */
    suspend fun suggestions(capId: String?): List<CapSuggestion> {
        pre(capId == null || capId.length in 1..40) { "a cap is named by its id" }
        // capId is sent even when null. The same cap filter is still applied to the reply below.
        val result = tools.call("chief_cap_suggestion_list", ChiefJson.objectOf("capId" to capId))
        val found = result["suggestions"].array
            ?: throw ChiefError.unreadable("chief_cap_suggestion_list")
        // Dedupe by id keeps the first of each. The filter then keeps only suggestions for the
        // named cap, or all of them when capId is null.
        val list = found.mapNotNull(CapSuggestion::of).distinctBy { it.id }.filter { aimed ->
            capId == null || aimed.capId == capId
        }
        check(ContractKind.POSTCONDITION, list.map { it.id }.toSet().size == list.size) { "each suggestion once" }
        return list
    }

    /** Try an operation of a cap. */
    suspend fun tryRun(
        capId: String, operation: String,
        input: JsonObject,
        versionId: String?,
    ): TryOutcome {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        pre(operation.length in 1..40) { "an operation, by its name" }
        // A null versionId tries the cap as it runs. A given one must be 1..40 characters.
        pre(versionId == null || versionId.length in 1..40) { "a change named by its version" }
        val result = tools.call(
            "chief_cap_try",
            ChiefJson.objectOf("capId" to capId, "versionId" to versionId, "operation" to operation, "input" to input),
        )
        val tried = TryOutcome.of(result) ?: throw ChiefError.unreadable("chief_cap_try")
        // The reply must echo the operation asked for, or it is unreadable.
        if (tried.operation != operation) throw ChiefError.unreadable("chief_cap_try")
        check(ContractKind.POSTCONDITION, tried.operation == operation) { "the operation asked for" }
        return tried
    }

    // ── The page ─────────────────────────────────────────────────────────────────────────

    /** One cap's page. */
    suspend fun page(capId: String): CapPage {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        val result = tools.call("chief_cap_show", ChiefJson.objectOf("capId" to capId))
        // A reply that CapPage.of cannot read is unreadable. A readable page for another cap fails
        // the post check.
        val page = CapPage.of(result) ?: throw ChiefError.unreadable("chief_cap_show")
        post(page.capId == capId) { "the cap asked for" }
        return page
    }

    // ── The settings wheels ──────────────────────────────────────────────────────────────

    /** Change one setting of a cap. */
    suspend fun update(capId: String, change: CapChange): JsonElement {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        // The when has no else, so each CapChange subtype needs its own branch here. TellEachUse
        // creates a watch rule through chief_rule_set, and every other branch sends one key to
        // chief_cap_update. SpendLimit sends its amount as a Double with currency and period, or
        // JsonNull when amount is null. Replies are returned unparsed.
        return when (change) {
            is CapChange.TellEachUse -> tools.call("chief_rule_set", ChiefJson.objectOf(
                "action" to "create", "effect" to "watch",
                "capId" to capId, "words" to change.words, "summary" to change.summary,
            ))
            is CapChange.Ask -> tools.call("chief_cap_update", ChiefJson.objectOf("capId" to capId, "askBefore" to change.mode.wire))
            is CapChange.FirstMessage -> tools.call("chief_cap_update", ChiefJson.objectOf("capId" to capId, "askFirstMessage" to change.on))
            is CapChange.SpendLimit -> tools.call("chief_cap_update", ChiefJson.objectOf("capId" to capId, "spendLimit" to (
                change.amount?.let { ChiefJson.objectOf("amount" to it.toDouble(), "currency" to change.currency, "period" to change.period) }
                    ?: JsonNull
                )))
            is CapChange.RunsPerHour -> {
                val runs = change.runs
                // A null runs means the usual limit. Otherwise toInt() of the value must fall in
                // 1..1000, so 1500 fails this precondition.
                pre(runs == null || runs.toInt() in 1..1000) { "1 to 1,000 runs an hour, or the usual" }
                // A null runs is sent as JsonNull for the runsPerHour key.
                tools.call("chief_cap_update", ChiefJson.objectOf("capId" to capId, "runsPerHour" to (change.runs ?: JsonNull)))
            }
            is CapChange.Turns -> {
                val turns = change.turns
                // This works like runs per hour with a range of 1..10000. UnlimitedTurns uses the
                // same turns key with the string "unlimited" instead.
                pre(turns == null || turns.toInt() in 1..10000) { "1 to 10,000 turns, or the usual" }
                tools.call("chief_cap_update", ChiefJson.objectOf("capId" to capId, "turns" to (change.turns ?: JsonNull)))
            }
            is CapChange.UnlimitedTurns -> tools.call("chief_cap_update", ChiefJson.objectOf("capId" to capId, "turns" to "unlimited"))
            is CapChange.Extend -> tools.call("chief_cap_update", ChiefJson.objectOf("capId" to capId, "extend" to change.span.wire))
            is CapChange.NoEnd -> tools.call("chief_cap_update", ChiefJson.objectOf("capId" to capId, "expiresAt" to JsonNull))
        }
    }

    // ── Keeping and sharing caps ─────────────────────────────────────────────────────────

    /** Keep a cap by its link and label, both trimmed. */
    suspend fun addHeld(url: String, label: String): HeldCap {
        val trimmedUrl = url.trim()
        val trimmedLabel = label.trim()
        // The lengths are checked after trimming, so "  x  " counts as the one-character label
        // "x".
        pre(trimmedUrl.length in 1..2000 && trimmedLabel.length in 1..120) {
            "a link and a label"
        }
        val result = tools.call("chief_held_cap_add", ChiefJson.objectOf("url" to trimmedUrl, "label" to trimmedLabel))
        // A missing held field is passed on as JsonNull. If HeldCap.of yields null for it, the
        // call is unreadable.
        val kept = HeldCap.of(result["held"] ?: JsonNull) ?: throw ChiefError.unreadable("chief_held_cap_add")
        post(kept.heldId.isNotEmpty()) { "the cap kept has an id" }
        return kept
    }

    /** Dismiss a suggestion. */
    suspend fun dismiss(suggestionId: String): JsonElement {
        pre(suggestionId.length in 1..40) { "a suggestion is named by its id" }
        // The reply is returned as it is, with no parsing.
        return tools.call("chief_cap_suggestion_dismiss", ChiefJson.objectOf("suggestionId" to suggestionId))
    }

    /** The cap's share link, as it stands. */
    suspend fun shareLink(capId: String): CapShareLink {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        val result = tools.call("chief_cap_share_show", ChiefJson.objectOf("capId" to capId))
        // Unlike share, there is no null check here, so whatever CapShareLink.of reads from the
        // reply is returned.
        return CapShareLink.of(result)
    }

    /** Make a share link for a cap and hand it back. */
    suspend fun share(capId: String): CapShareLink {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        val result = tools.call("chief_cap_share", ChiefJson.objectOf("capId" to capId))
        // CapShareLink.of is called with true here, unlike in shareLink.
        val link = CapShareLink.of(result, true)
        // A made link must have a url, or the reply is unreadable. Its status must then be "live"
        // for the post check.
        if (link.url == null) throw ChiefError.unreadable("chief_cap_share")
        post(link.status == "live") { "a share link made is live" }
        return link
    }

    /** Revoke the cap's share link. */
    suspend fun stopShare(capId: String): JsonElement {
        pre(capId.length in 1..40) { "a cap is named by its id" }
        // The reply is returned unparsed, as in endIntroduction and decideIntroduction.
        return tools.call("chief_cap_share_revoke", ChiefJson.objectOf("capId" to capId))
    }

    /** End an introduction by its id. */
    suspend fun endIntroduction(introductionId: String): JsonElement {
        pre(introductionId.length in 1..40) { "an introduction, by its id" }
        return tools.call("chief_cap_share_end", ChiefJson.objectOf("introductionId" to introductionId))
    }

    /**
     * Take a guest's agent off a space. The guest is found by its introduction;
     * returns the server's note, and throws when the guest isn't there.
     */
    suspend fun removeGuestAgent(spaceId: String, introductionId: String, agentId: String): String? {
        // These ids are checked with SpacesApi.isId rather than the 1..40 length rule used
        // elsewhere.
        pre(
            SpacesApi.isId(spaceId) && SpacesApi.isId(introductionId) && SpacesApi.isId(agentId),
        ) { "an agent of a guest, by their ids" }
        val space = SpaceGuestsApi(tools)
        // This fetches the space's guest list and takes the first guest with a matching
        // introductionId. Having none throws NOT_FOUND.
        val guest = space.guests(spaceId).guests.firstOrNull { it.introductionId == introductionId }
            ?: throw ChiefError(ChiefError.Code.NOT_FOUND, "That guest isn't here any more.")
        // Removal goes by the guest's guestId, not the introduction id. The returned note may be
        // null.
        return space.remove(spaceId, guest.guestId, agentId).note
    }

    /** Decide a pending introduction — admit or decline. */
    suspend fun decideIntroduction(introductionId: String, admit: Boolean): JsonElement {
        pre(introductionId.length in 1..40) { "an introduction, by its id" }
        return tools.call("chief_cap_share_decide", ChiefJson.objectOf("introductionId" to introductionId, "admit" to admit))
    }

    /** One change of a cap, by id. */
    suspend fun change(capId: String, versionId: String): CapChangeView {
        pre(capId.length in 1..40 && versionId.length in 1..40) {
            "a cap and its change, by id"
        }
        // The reply must echo both ids. A view of another cap or version fails the post check.
        val result = tools.call("chief_cap_change_show", ChiefJson.objectOf("capId" to capId, "versionId" to versionId))
        val view = CapChangeView.of(result) ?: throw ChiefError.unreadable("chief_cap_change_show")
        post(view.capId == capId && view.versionId == versionId) { "the change asked for" }
        return view
    }

    /** Discard a change. */
    suspend fun discardChange(capId: String, versionId: String): Boolean {
        pre(capId.length in 1..40 && versionId.length in 1..40) {
            "a cap and its change, by id"
        }
        val result = tools.call("chief_cap_change_discard", ChiefJson.objectOf("capId" to capId, "versionId" to versionId))
        // Only the exact status "discarded" is accepted. The method then returns true and never
        // false.
        if (result["status"].string != "discarded") throw ChiefError.unreadable("chief_cap_change_discard")
        return true
    }

    /** The runs of cap authoring. */
    val runs: AuthorRunsApi get() = AuthorRunsApi(tools)

    /** Ask for a cap to be changed, in the person's own words, trimmed. Returns the [RunStart]. */
    suspend fun improve(
        capId: String, request: String,
        versionId: String?, suggestionId: String?,
    ): RunStart {
        val trimmed = request.trim()
        // The request is checked after trimming.
        pre(capId.length in 1..40 && trimmed.length in 1..4000) { "a cap and the person's words" }
        pre(versionId == null || versionId.length in 1..40) { "a change named by its version" }
        // Suggestion ids may be up to 64 characters here, while cap and version ids stay at 40.
        pre(suggestionId == null || suggestionId.length in 1..64) { "a suggestion named by its id" }
        // The arguments go through asRun, as in answer and author, and the reply is read by
        // RunStart.of.
        val result = tools.call(
            "chief_cap_change",
            asRun(ChiefJson.objectOf("capId" to capId, "request" to trimmed, "versionId" to versionId, "suggestionId" to suggestionId)),
        )
        return RunStart.of(result)
    }

    /** Answer a change session, trimmed. Returns the [RunStart]. */
    suspend fun answer(sessionId: String, answer: String): RunStart {
        val trimmed = answer.trim()
        // Answers are capped at 1,000 characters after trimming, less than the 4,000 allowed for
        // requests.
        pre(sessionId.length in 1..40 && trimmed.isNotEmpty() && trimmed.length <= 1000) {
            "a session and an answer"
        }
        val result = tools.call("chief_cap_answer", asRun(ChiefJson.objectOf("sessionId" to sessionId, "answer" to trimmed)))
        return RunStart.of(result)
    }

    /** A browser link to a cap's preview page. */
    suspend fun guestPage(capId: String): String {
        // The id must be exactly 26 characters drawn from digits and uppercase letters other than
        // I, L, O and U. This is stricter than the length checks elsewhere.
        pre(Regex("^[0-9A-HJKMNP-TV-Z]{26}$").matches(capId)) { "a cap, by its id" }
        val api = AccountApi(tools)
        // The preview path is handed to a new AccountApi for a browser handoff, and only the
        // resulting url is returned.
        return api.handoff(HandoffTarget.BROWSER, "/caps/mine/$capId/preview").url
    }

    /**
     * Ask Chief to make a cap from a person's words. Returns the [RunStart].
     *
     * [request]: the words, trimmed, at most 4,000 chars. [label]: trimmed, at most 200 chars.
     * [spaceId]: a space by its id, without whitespace. [orgId]: the org to make it in.
     */
    suspend fun author(
        request: String,
        label: String?,
        lifetime: CapLifetime,
        spaceId: String?,
        orgId: String?,
    ): RunStart {
        // The org id is checked before any text is trimmed or measured.
        pre(orgId == null || OrgIds.valid(orgId)) { "an org to make it in, by its id" }
        val trimmedRequest = request.trim()
        // A blank or whitespace-only label becomes null, so no label is sent.
        val trimmedLabel = label?.trim()?.takeIf { it.isNotEmpty() }
        pre(trimmedRequest.isNotEmpty() && trimmedRequest.length <= 4000) {
            "the person's words, at most 4,000 characters"
        }
        pre(trimmedLabel == null || trimmedLabel.length <= 200) {
            "a label of at most 200 characters"
        }
        // spaceId is not trimmed. It must be 1..200 characters with no whitespace anywhere in it.
        pre(spaceId == null || (spaceId.isNotEmpty() && spaceId.length <= 200 && spaceId.none { it.isWhitespace() })) {
            "a space, by its id"
        }
        // ttlSeconds and forever are paired as in makeFromPreview, so null seconds send forever
        // true.
        val arguments = ChiefJson.objectOf(
            "request" to trimmedRequest,
            "label" to trimmedLabel,
            "ttlSeconds" to lifetime.seconds,
            "forever" to if (lifetime.seconds == null) true else null,
            "spaceId" to spaceId,
        )
        // The org scoping works as in makeFromPreview: with no orgId the base client makes the
        // call.
        val target = orgId?.let { tools.inOrg(it) } ?: tools
        val result = target.call("chief_cap_author", asRun(arguments))
        return RunStart.of(result)
    }
}
