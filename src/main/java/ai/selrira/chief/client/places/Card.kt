/*
 * Turns one loosely shaped JSON card into an immutable Card and answers the screens' questions
 * about it. The companion's of reads each field from several accepted spellings (camelCase,
 * snake_case and older names), caps lengths, lowercases ids that pass ChatApi.isUuid and drops
 * unknown enum-like strings, so what it builds meets the checks in init. The computed properties
 * then combine kind, source, state, band, options and the private authorization and link fields.
 * From these they decide whether a decision is needed, which options sit under "Give more",
 * whether a feedback row shows, and which review or consent link a screen may open.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson.date
import ai.selrira.chief.client.ChatJson.text
import ai.selrira.chief.client.HeldDraft
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * One thing for you: a card with its question, its options and the facts
 * the screens read from it.
 */
public data class Card(
    public val id: String,
    public val kind: String,
    public val title: String,
    public val body: String?,
    public val options: List<CardOption>,
    public val state: String,
    public val answerTool: String,
    public val from: String?,
    public val conversationId: String?,
    public val at: Instant?,
    public val draftId: String?,
    public val source: String?,
    private val band: String?,
    private val actions: List<String>,
    public val authorizationState: String?,
    public val authorizationScope: ChiefToolScope?,
    public val authorizationReview: ChiefGrantReview?,
    private val authorizationReviewRequired: Boolean,
    private val authorizationClass: String?,
    public val authorizationSourceMessageId: String?,
    public val authorizationWorkId: String?,
    public val gaps: List<CardGap>,
    // The actor behind the card's sender.
    public val machine: String?,
    public val about: CardAbout?,
    public val dueAt: Instant?,
    public val sender: CardSender?,

    public val feedback: CardFeedback?,

    // Whether the card offers the "not useful" gesture.
    public val takesNotUseful: Boolean,

    public val lesson: CardLesson?,
    public val quieter: CardQuieter?,

    public val closure: CardClosure?,
    public val needsYouSaid: Boolean?,
    public val settledAt: Instant?,
    public val homeSharedId: String?,
    // The message behind this card.
    public val messageId: String?,
    public val links: List<CardLink>,
    // The link that answers the card.
    private val actionUrl: String?,

    public val heldDraft: HeldDraft?,

    public val companyInboxReview: Boolean,

    public val filingDriftSpace: String?,

    public val board: CardBoard?,

    public val recovery: String?, // "check_again" | "resume_agent" | "review_access" | "reconnect_account" | "waiting"
    public val recoveryDetails: List<String>,
    // A bounded cap request review text.
    public val capRequestReview: String?,
    public val setupOutcome: AgentSetupOutcome?,
    // The approval operation this card answers.
    public val operationId: String?,

    // The setup presentation's prose.
    private val setupHeadline: String?,
    public val setupWhy: String?,
    public val setupEffect: String?,
    public val presented: List<PresentedSection>,

    // The card's writer: `cap_draft`, `sign_in`, or `secret`; null otherwise.
    public val writerKind: String?,
) {
    // Holds the parser and the URL patterns that the card's link properties match against.
    public companion object {
        /** A setup review page exactly as the edge emits it. */
        private val SETUP_REVIEW: Regex = Regex(
            "^https?://[^/?#]+/agents/add/review/[0-9A-HJKMNP-TV-Z]{26}$",
        )

        /**
         * Returns null when none of the id spellings or none of the title spellings is present;
         * every other field has a fallback or becomes null. Callers may pass the held draft
         * separately; it defaults to the card's own "held" key.
         */
        public fun of(value: JsonElement, held: JsonElement? = value["held"]): Card? {
            val id = text(value["id"]) ?: text(value["cardId"]) ?: return null
            // Title falls back from title to question to summary, so a card with only a summary
            // still parses.
            val title = text(value["title"]) ?: text(value["question"]) ?: text(value["summary"]) ?: return null
            val slug = text(value["agent"]["slug"])
            // A slug such as "@ops@" is trimmed to "ops" and becomes "@ops", used below only as
            // the sender name of last resort.
            val at = slug?.let { "@" + it.trim('@') }
            val sender = CardSender.of(
                value["senders"],
                value["sender_line"] ?: value["senderLine"],
                (value["senders_unread"] ?: value["sendersUnread"]).string,
            )
            // A card with neither kind nor type is treated as the generic "item", which none of
            // the kind tests below match.
            val kind = text(value["kind"]) ?: text(value["type"]) ?: "item"
            val body = text(value["body"]) ?: text(value["detail"]) ?: text(value["why"])
            val setupOutcome = AgentSetupOutcome.from(value["setupOutcome"])
            // Only an approval carries a review text and an operation.
            val reviewText = if (value["kind"].string == "approval") {
                // Kind is read raw here, not through the "type" fallback, so a card that names its
                // kind only as "type" never keeps a review text; the 60,000 cap is the same bound
                // init enforces.
                text(value["detail"]["reviewText"])?.takeIf { it.length <= 60_000 }
            } else null
            val operationId = if (value["kind"].string == "approval") {
                // Lowercased after the UUID test, so mixed-case input still yields one canonical
                // spelling.
                text(value["detail"]["operationId"])?.takeIf { ChatApi.isUuid(it) }?.lowercase()
            } else null
            // An unknown writer kind names nothing.
            val writerKind = value["writer"]["kind"].string
                ?.takeIf { it in WRITER_KINDS }
            // All four presentation reads require the same schema tag; any other schema leaves the
            // headline, why, effect and sections empty.
            val headline = presentedHeadline(value["presentation"])
            val setupWhy = presentedText(value["presentation"], "why", 8_000)
            val setupEffect = presentedText(value["presentation"], "effect", 1_000)
            val presented = presentedSections(value["presentation"])
            // Options that CardOption.of rejects are dropped, not failed on, so the list may be
            // shorter than the input.
            val options = (value["options"].array ?: emptyList()).mapNotNull { CardOption.of(it) }
            // The "waiting" default makes the waiting property true for a card with no state at
            // all.
            val state = text(value["state"]) ?: text(value["status"]) ?: "waiting"
            val answer = text(value["answerTool"]) ?: "chief_card_answer"
            // The sender name prefers from, then agentName; the agent's display name is used only
            // when there is no slug, otherwise the "@slug" form wins.
            val name = text(value["from"]) ?: text(value["agentName"]) ?: if (slug == null) text(value["agent"]["name"]) else at
            val chat = text(value["conversationId"]) ?: text(value["conversation_id"])
            val createdAt = date(value["createdAt"]) ?: date(value["at"])
            val draft = text(value["draftId"]) ?: text(value["draft"]["draftId"])
            val held = HeldDraft.of(held, id)
            val src = text(value["source"])
            // "fresh" marks a report.
            val band = text(value["band"])
            // Non-text action entries are skipped; offers later tests membership in this list.
            val acts = (value["actions"].array ?: emptyList()).mapNotNull { text(it) }
            val authorizationState = text(value["authorization"]["state"])
            val authorizationScope = ChiefToolScope.of(value["authorization"]["scope"])
            // The review-required test that follows is true for a "tools.use" action, a scope
            // version other than 1, any review object, a scope_version of 2 or more, or either
            // review-required flag; a v1 scope with no such markers counts as version 1 and is
            // false.
            val authorizationReview = ChiefGrantReview.of(value["authorization"]["review"])
            // Anything beyond a plain v1 scope without a review object needs the full review.
            val authorizationReviewRequired =
                value["authorization"]["scope"]["action"].string == "tools.use" ||
                    (value["authorization"]["scope"]["version"] != null &&
                        value["authorization"]["scope"]["version"].int != 1) ||
                    value["authorization"]["review"].obj != null ||
                    (((value["authorization"]["scope_version"] ?: value["authorization"]["scopeVersion"])
                        as? JsonPrimitive)?.intOrNull ?: 1) >= 2 ||
                    value["authorization"]["review_required"].bool == true ||
                    value["authorization"]["reviewRequired"].bool == true
            // Work and source message ids keep only UUID-shaped values, lowercased, from either
            // spelling.
            val authorizationWorkId = (
                text(value["authorization"]["workId"])
                    ?: text(value["authorization"]["work_id"])
                )?.takeIf { ChatApi.isUuid(it) }?.lowercase()
            val authorizationSourceMessageId = (
                text(value["authorization"]["sourceMessageId"])
                    ?: text(value["authorization"]["source_message_id"])
                )?.takeIf { ChatApi.isUuid(it) }?.lowercase()
            // Only these three classes are kept; when a class survives, underMore and needsUnlock
            // read the option's own flags instead of fixed ids.
            val authorizationClass = value["authorization"]["class"].string
                ?.takeIf { it in setOf("reads", "changes", "acts") }
            val gaps = CardGap.list(value["gaps"])
            // A machine longer than 80 characters is dropped rather than cut.
            val machine = text(value["machine"])?.takeIf { it.length <= 80 }
            // CardAbout.of receives the sender parsed above, so sender must be built first.
            val about = CardAbout.of(value["about"], sender)
            // The first of the due-date spellings that reads as a date.
            val dueAt = listOf("dueAt", "due_at", "deadlineAt", "deadline_at")
                .firstNotNullOfOrNull { key -> date(value[key]) }
            // The not-useful gesture below is offered whenever the object has a "feedback" key,
            // even when CardFeedback.of yields null, or when "not_useful" is among the actions.
            val feedback = CardFeedback.of(value["feedback"])
            val takesNotUseful = (
                value.obj?.containsKey("feedback") == true ||
                    (value["actions"].array ?: emptyList()).any { it.string == "not_useful" }
                )
            val lesson = CardLesson.of(value)
            val quieter = CardQuieter.of(value)
            val closure = CardClosure.of(value)
            // Left null when neither spelling is a boolean, so needsDecision falls back to the
            // kind-and-options rule.
            val needsYou = value["needsYou"].bool ?: value["needs_you"].bool
            val settledAt = date(value["settledAt"]) ?: date(value["settled_at"])
            // A shared id over 210 characters or with any whitespace is discarded.
            val homeSharedId = (text(value["homeSharedId"]) ?: text(value["home_shared_id"]))
                ?.takeIf { it.length <= 210 && it.none(Char::isWhitespace) }
            val messageId = (text(value["messageId"]) ?: text(value["message_id"]))
                ?.takeIf { ChatApi.isUuid(it) }?.lowercase()
            val links = CardLink.list(value["links"])
            val actionUrl = value["actionUrl"].string ?: value["action_url"].string
            // Only an edge card whose ref starts with "company-inbox:" counts; a core card with
            // the same ref does not.
            val companyInboxReview =
                value["source"].string == "edge" &&
                    value["ref"].string?.startsWith("company-inbox:") == true
            // Derived only from ref; projectSuggestion and filingDrift both depend on whether this
            // is null.
            val filingDriftSpace = value["ref"].string?.let { filingDriftSpace(it) }
            // All derived values meet here; the init block then rejects an empty id or title, an
            // unknown writer, an empty or oversized review, or a non-UUID message id.
            return Card(
                id = id, kind = kind, title = title, body = body, options = options, state = state,
                answerTool = answer, from = name, conversationId = chat, at = createdAt, draftId = draft,
                source = src, band = band, actions = acts, authorizationState = authorizationState,
                authorizationScope = authorizationScope,
                authorizationReview = authorizationReview,
                authorizationReviewRequired = authorizationReviewRequired,
                authorizationClass = authorizationClass,
                authorizationSourceMessageId = authorizationSourceMessageId,
                authorizationWorkId = authorizationWorkId,
                gaps = gaps,
                machine = machine, about = about, dueAt = dueAt, sender = sender,
                feedback = feedback, takesNotUseful = takesNotUseful, lesson = lesson,
                quieter = quieter, closure = closure,
                needsYouSaid = needsYou, settledAt = settledAt,
                homeSharedId = homeSharedId, messageId = messageId, links = links,
                actionUrl = actionUrl, heldDraft = held, companyInboxReview = companyInboxReview,
                filingDriftSpace = filingDriftSpace, board = CardBoard.of(value["board"]),
                // A known recovery as sent, else a resume of this card's own waiting agent.
                recovery = value["recovery"].string
                    ?.takeIf {
                        // A recovery outside this set is not kept as sent but falls through to the
                        // resume check.
                        it in setOf(
                            "check_again", "resume_agent", "review_access", "reconnect_account", "waiting",
                        )
                    }
                    ?: (value["resumeAgentId"] ?: value["resume_agent_id"]).string
                        ?.takeIf {
                            // The resume fallback reads the raw "state" key, not the "status"
                            // spelling: with resumeAgentId equal to agent.id and state "waiting"
                            // the recovery becomes "resume_agent", while any mismatch leaves
                            // recovery null.
                            ChatApi.isUuid(it) &&
                                value["state"].string == "waiting" &&
                                value["agent"]["id"].string == it
                        }
                        ?.let { "resume_agent" },
                recoveryDetails = ((value["recoveryDetails"] ?: value["recovery_details"]).array ?: emptyList())
                    .take(2)
                    .mapNotNull { it.string?.takeIf { line -> line.length <= 200 } },
                capRequestReview = reviewText,
                setupOutcome = setupOutcome,
                operationId = operationId,
                setupHeadline = headline,
                setupWhy = setupWhy,
                setupEffect = setupEffect,
                presented = presented,
                writerKind = writerKind,
            )
        }

        /**
         * The writer kinds this app names; an unknown kind is absent rather
         * than rendered as a guess.
         */
        public val WRITER_KINDS: Set<String> = setOf("cap_draft", "sign_in", "secret")

        /**
         * Changed sections come before unchanged ones in the result.
         */
        private fun presentedSections(o: JsonElement?): List<PresentedSection> {
            val presentation = o?.takeIf {
                it["schema"].string == "chief-agent-setup-presentation/v1"
            } ?: return emptyList()
            val sections = presentation["changes"].array.orEmpty() + presentation["unchanged"].array.orEmpty()
            // More than 32 sections in total drops the whole list rather than truncating it.
            if (sections.size > 32) return emptyList()
            // A section missing a valid part, title, state or after text is skipped alone; before
            // is optional and decisionBearing counts only when it is exactly true.
            return sections.mapNotNull { section ->
                val part = section["part"].string?.takeIf { it.isNotBlank() && it.length <= 64 } ?: return@mapNotNull null
                val title = section["title"].string?.takeIf { it.isNotBlank() && it.length <= 200 } ?: return@mapNotNull null
                val state = section["state"].string?.takeIf { it in setOf("changed", "kept", "default") } ?: return@mapNotNull null
                val after = section["after"].string?.takeIf { it.length <= 8_000 } ?: return@mapNotNull null
                val before = section["before"].string?.takeIf { it.length <= 4_000 }
                PresentedSection(part, title, state, before, after, section["decisionBearing"].bool == true)
            }
        }

        /**
         * A blank headline is treated as absent, unlike why and effect, which are only
         * length-capped.
         */
        private fun presentedHeadline(o: JsonElement?): String? =
            o?.takeIf { it["schema"].string == "chief-agent-setup-presentation/v1" }?.get("headline")?.string
                ?.takeIf { it.isNotBlank() && it.length <= 200 }

        private fun presentedText(o: JsonElement?, key: String, limit: Int): String? =
            o?.takeIf { it["schema"].string == "chief-agent-setup-presentation/v1" }?.get(key)?.string
                ?.takeIf { it.length <= limit }

        /** The edge cards whose only safe app interaction is https. */
        private val PROJECT_REVIEW: Regex = Regex(
            "^https?://[^/?#@\\s]+/spaces/[0-9A-HJKMNP-TV-Z]{26}/" +
                "memory/[0-9A-HJKMNP-TV-Z]{26}$",
        )
    }

    // These checks hold for cards built directly with the constructor as well as through of.
    init {
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a card has an id and a title" }
        pre(writerKind == null || writerKind in WRITER_KINDS) {
            "one of the writers' cards, or none"
        }
        // An empty review string fails here, although of caps only its length.
        pre(capRequestReview == null || capRequestReview.isNotEmpty() && capRequestReview.length <= 60_000) {
            "a bounded cap request review"
        }
        pre(messageId == null || ChatApi.isUuid(messageId)) {
            "a card's message is named by its id"
        }
    }

    /** Whether the card asks somebody to decide it. A report never does. */
    public val needsDecision: Boolean
        get() = !report && (needsYouSaid ?: legacyNeedsYou)

    /** Read from the kind and options when the core does not say. */
    private val legacyNeedsYou: Boolean
        get() = kind in setOf("approval", "use", "turn", "box_proposal") ||
            options.isNotEmpty()

    /**
     * Whether an option belongs under "Give more" rather than among the
     * offered replies.
     */
    public fun underMore(option: CardOption): Boolean = when {
        // A classed authorization reads only the option's own flag.
        authorizationClass != null -> option.more
        // Once any option carries the more flag, the flags alone decide and the fixed ids below
        // are ignored.
        options.any { it.more } -> option.more
        else ->
            option.id in setOf("hour", "standing", "trust") &&
                if (options.any { it.id == "once" }) option.id != "once" else option.id != "hour"
    }

    // The two lists split options with no overlap and keep their original order.
    public val moreOptions: List<CardOption> get() = options.filter(::underMore)
    public val offeredOptions: List<CardOption> get() = options.filterNot(::underMore)

    /** The card's body as trimmed, non-empty lines. */
    public val paragraphs: List<String>
        get() = (body ?: "").split('\n').map { it.trim() }.filter { it.isNotEmpty() }

    /** An edge card's setup review page line, or null. */
    public val setupReviewPage: String?
        get() {
            // Only edge cards can name a setup review page.
            if (source != "edge") return null
            // Returns the first body line that, once trimmed, matches the whole pattern; text
            // around a URL on the same line stops the match.
            return body?.lineSequence()?.map(String::trim)?.firstOrNull(SETUP_REVIEW::matches)
        }

    /**
     * A provider consent card's handoff path, only when it ends in this
     * card's own lowercase id.
     */
    public val calendarConsentPath: String?
        get() {
            // Needs a waiting core provider-consent card whose needsYou was explicitly true.
            if (!providerConsent || needsYouSaid != true || state != "waiting") return null
            val prefix = listOf("/integrations/auth/google/link?wait=", "/connections/github/access/")
                .firstOrNull { actionUrl?.startsWith(it) == true } ?: return null
            // The URL must be exactly the prefix plus 36 characters; for example
            // "/connections/github/access/" is 27, so the URL must be 63 characters long.
            val url = actionUrl?.takeIf { it.length == prefix.length + 36 && it.startsWith(prefix) } ?: return null
            val tail = url.removePrefix(prefix)
            // The 36-character tail must equal this card's id lowercased and already be lowercase,
            // so an uppercase tail is refused even when it names the same id.
            return url.takeIf { tail == id.lowercase() && ChatApi.isUuid(tail) && tail == tail.lowercase() }
        }

    /** Whether this card wears a feedback row. */
    public val feedbackRow: Boolean
        get() = source != "edge" && source != "chief" && source != "core" &&
            !needsYou && !proposal &&
            kind !in setOf(
                "agent_needs", "apps_offer", "failure", "held_wake",
                "lesson_offer", "quieter_offer",
            )

    // Both offers are shown only for cards not from edge or chief.
    public val agentNeeds: Boolean get() = kind == "agent_needs" && source != "edge" && source != "chief"
    public val appsOffer: Boolean get() = kind == "apps_offer" && source != "edge" && source != "chief"

    /** A "fresh" band marks a report. */
    public val report: Boolean get() = band == "fresh"

    // Exact, case-sensitive match against the parsed action strings.
    public fun offers(action: String): Boolean = actions.contains(action)

    /** A card that asks for an approval, a use, or a turn. */
    public val needsYou: Boolean
        get() = kind == "approval" || kind == "use" || kind == "turn"

    // Both box and space proposals count, but only box_proposal feeds legacyNeedsYou.
    public val proposal: Boolean get() = kind == "box_proposal" || kind == "space_proposal"
    /** A core suggestion with no filing drift. */
    public val projectSuggestion: Boolean
        get() = kind == "suggestion" && source == "core" && filingDriftSpace == null
    /** A suggestion whose ref names a filing drift space. */
    public val filingDrift: Boolean
        get() = kind == "suggestion" && filingDriftSpace != null
    // Only a core card of this kind is a consent card; calendarConsentPath requires this.
    public val providerConsent: Boolean
        get() = kind == "provider_consent" && source == "core"
    /** An edge approval's project review page, or null. */
    public val projectReviewPage: String?
        get() = actionUrl?.takeIf {
            // Only an option-less edge approval, with a URL of at most 2,000 characters matching
            // the whole project pattern, yields a page.
            source == "edge" && kind == "approval" && options.isEmpty() &&
                it.length <= 2_000 && PROJECT_REVIEW.matches(it)
        }

    /** True while the card is still waiting on somebody. */
    public val waiting: Boolean get() = state == "waiting" || state == "open"

    // A required review needs both the scope and the review object.
    public val authorizationReviewSupported: Boolean
        get() = !authorizationReviewRequired ||
            (authorizationScope != null && authorizationReview != null)

    /** Whether picking [option] needs an unlock first. */
    public fun needsUnlock(option: CardOption): Boolean {
        // Passing an option from another card breaks this precondition; membership uses data-class
        // equality.
        pre(option in options) { "one of the card's own options" }
        return if (authorizationClass != null) {
            // With a class present, only an explicit true counts; a null requiresUnlock means no
            // unlock.
            option.requiresUnlock == true
        } else {
            // Without a class, only the standing and trust ids need an unlock.
            option.id in setOf("standing", "trust")
        }
    }
}
