package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * An agent setup draft, as read from Chief's answer.
 */
data class AgentSetupReview(
    val id: String,
    val version: Int,
    val hash: String,
    val status: String,
    val ready: Boolean,
    val fields: JsonObject,
    val name: String?,
    val updatesAgent: Boolean,
    val decision: Decision?,
    val orgId: String?,
    val newCompany: Boolean,
    val sections: List<Section>,
    val caps: List<Cap>,
    val needs: List<String>,
    val fullAccessWarning: String?,
    val computerChoices: List<ComputerChoice>,
    val conversation: String?,
    val chiefProblem: String?,
    /**
     * Chief's headline for the presented revision, or null when the
     * presentation has none.
     */
    val headline: String?,
    val presentationKind: String?,
    val presented: List<Presented>,
    /**
     * The approval card, or null on an update or when the draft's card
     * cannot be read whole.
     */
    val card: Card?,
) {
    /**
     * The approval card for a new agent; every row is non-blank and the
     * ceiling is one of [CEILINGS].
     */
    data class Card(
        val name: String,
        val job: String,
        val whenRuns: String,
        val uses: String,
        val ceiling: String,
        val authority: String,
        val asks: String,
        val where: String,
    ) {
        init {
            // The ceiling is left out of the blank check because the next line already confines it
            // to CEILINGS.
            pre(listOf(name, job, whenRuns, uses, authority, asks, where).all { it.isNotBlank() }) { "every row says something" }
            pre(ceiling in CEILINGS) { "one of the four ceilings" }
        }

        companion object {
            /** The four ceilings a card may name. */
            val CEILINGS = listOf("ask", "reads", "full", "evolving")

            /**
             * The card in a draft's `card` object, or null when any row is
             * missing or the ceiling is not one of [CEILINGS].
             */
            internal fun of(card: JsonElement?): Card? {
                /** A trimmed, non-empty string of at most 40000 characters. */
                fun said(map: Map<String, JsonElement>, key: String): String? {
                    val text = map[key].string?.trim()
                    // The length check runs after trimming, so padding never counts; a
                    // whitespace-only value trims to empty and counts as missing.
                    return text?.takeIf { it.isNotEmpty() && it.length <= 40000 }
                }

                val c = card?.obj ?: return null
                val a = c["authority"]?.obj ?: return null
                // The ceiling and the authority rows come from the nested `authority` object, not
                // the card's top level; a ceiling outside CEILINGS, such as "Full", drops the
                // card.
                val ceiling = said(a, "ceiling")?.takeIf { it in CEILINGS } ?: return null
                // Each `return null` inside the argument list leaves `of` at once, so one missing
                // or unreadable row drops the whole card rather than building a partial one.
                return Card(
                    name = said(c, "name") ?: return null,
                    job = said(c, "job") ?: return null,
                    whenRuns = said(c, "when") ?: return null,
                    uses = said(c, "uses") ?: return null,
                    ceiling = ceiling,
                    authority = said(a, "title") ?: return null,
                    asks = said(a, "asks") ?: return null,
                    where = said(c, "where") ?: return null,
                )
            }
        }
    }

    /** A computer the draft may attach, by id and name. */
    data class ComputerChoice(val id: String, val name: String)

    data class Section(val id: String, val title: String, val text: String, val mark: String?)
    /** One part Chief's presentation names, with its state. */
    data class Presented(
        val part: String,
        val state: String,
        val before: String?,
        val decisionBearing: Boolean,
    )
    data class Decision(val requestedBy: String, val effect: String, val reason: String?, val inlineReason: Boolean, val parts: List<String>, val removeCaps: List<String>)
    data class Cap(val index: Int, val label: String, val verdict: String, val problem: String?, val compromise: String?, val operations: List<Operation>)
    data class Operation(val id: String, val text: String, val critical: Boolean, val askBefore: Boolean?)

    /** A model is working on the draft right now. */
    val pending: Boolean get() = status == "drafting" || caps.any { it.verdict == "running" }

    /**
     * Approving needs an unlock when the draft warns of full access, sends
     * replies, or opens folders or the full computer to a space.
     */
    val needsUnlock: Boolean get() =
        fullAccessWarning != null ||
            fields["sendReplies"].string != null ||
            (fields["spaces"].array.orEmpty()).any { it["level"].string in setOf("folders", "full_computer") }

    companion object {
        /**
         * Exactly 64 lowercase hex digits; uppercase is refused.
         */
        private val hashPattern = Regex("^[0-9a-f]{64}$")

        internal fun read(answer: JsonElement): AgentSetupReview {
            val d = answer["draft"]
            // A broken id, version or hash refuses the read.
            val id = d["id"].string?.takeIf { SpacesApi.isId(it) } ?: throw ChiefError.unreadable("chief_agent_draft")
            // Zero, negative or out-of-range versions are refused.
            val version = d["version"].int?.takeIf { it in 1..100_000 } ?: throw ChiefError.unreadable("chief_agent_draft")
            val hash = d["reviewHash"].string?.takeIf { hashPattern.matches(it) } ?: throw ChiefError.unreadable("chief_agent_draft")
            // The fields are required.
            val f = d["fields"].obj ?: throw ChiefError.unreadable("chief_agent_draft")
            // A section's id is read from its `part` key; only `mark` may be absent.
            val sections = d["sections"].array?.map { s ->
                Section(s["part"].string ?: throw ChiefError.unreadable("chief_agent_draft"), s["title"].string ?: throw ChiefError.unreadable("chief_agent_draft"), s["text"].string ?: throw ChiefError.unreadable("chief_agent_draft"), s["mark"].string)
            } ?: throw ChiefError.unreadable("chief_agent_draft")
            val requiredSectionID = setOf(
                "org", "job", "caps", "accounts",
                "cadence", "advanced", "computerAccess", "spaces", "names",
            )
            val sectionIDs = sections.map { it.id }.toSet()
            // Duplicate section ids are refused, and so is a draft missing any required id; extra
            // ids beyond the required set are accepted.
            if (sectionIDs.size != sections.size || !sectionIDs.containsAll(requiredSectionID)) {
                throw ChiefError.unreadable("chief_agent_draft")
            }
            // A draft updates an agent only when it names a non-blank target.
            val targetID = d["target"].string?.takeIf { it.isNotBlank() }
            val updatesAgent = targetID != null
            // A blank or placeholder agent name falls back to the fields' name.
            val agentName = d["agentName"].string?.takeIf { it.isNotBlank() && it != "this agent" } ?: f["name"].string
            val decision = d["decision"]?.let { q ->
                val by = q["requestedBy"].string?.takeIf { it.isNotBlank() } ?: throw ChiefError.unreadable("chief_agent_draft")
                val effect = q["effect"].string?.takeIf { it.isNotBlank() } ?: throw ChiefError.unreadable("chief_agent_draft")
                val parts = q["parts"].array?.map { it.string ?: throw ChiefError.unreadable("chief_agent_draft") } ?: throw ChiefError.unreadable("chief_agent_draft")
                val remove = q["removeCaps"].array?.map { it.string?.takeIf(String::isNotBlank) ?: throw ChiefError.unreadable("chief_agent_draft") } ?: throw ChiefError.unreadable("chief_agent_draft")
                // Decision parts must be unique and each must name one of the draft's sections.
                if (parts.toSet().size != parts.size || !sectionIDs.containsAll(parts)) {
                    throw ChiefError.unreadable("chief_agent_draft")
                }
                // The decision's reason is taken from the draft's `said`, not from the decision
                // object. `inlineReason` holds only when it is literally true.
                val said = d["said"].string?.takeIf { it.isNotBlank() }
                Decision(by, effect, said, q["inlineReason"].bool == true, parts, remove)
            }
            // A cap's index is its position in the array. Operation ids need only be unique within
            // one cap, and `askBefore` must be present here.
            val caps = d["caps"].array?.mapIndexed { i, c -> Cap(
                i,
                c["label"].string ?: throw ChiefError.unreadable("chief_agent_draft"),
                c["verdict"].string ?: throw ChiefError.unreadable("chief_agent_draft"),
                c["problem"].string,
                c["compromise"].string,
                c["operations"].array?.map { o -> Operation(o["id"].string ?: throw ChiefError.unreadable("chief_agent_draft"), o["text"].string ?: throw ChiefError.unreadable("chief_agent_draft"), o["critical"].bool ?: throw ChiefError.unreadable("chief_agent_draft"), o["askBefore"].bool ?: throw ChiefError.unreadable("chief_agent_draft")) } ?: throw ChiefError.unreadable("chief_agent_draft"),
            ).also { if (it.operations.map { o -> o.id }.toSet().size != it.operations.size) throw ChiefError.unreadable("chief_agent_draft") } } ?: throw ChiefError.unreadable("chief_agent_draft")
            // A missing status reads as "drafting", which makes `pending` true.
            val status = d["status"].string ?: "drafting"
            val needs = d["needs"].array?.map { it.string ?: throw ChiefError.unreadable("chief_agent_draft") } ?: throw ChiefError.unreadable("chief_agent_draft")
            // `ready` must agree with the status and the needs.
            val ready = d["ready"].bool == true && status == "ready" && needs.isEmpty()
            val worksFor = d["worksFor"]
            val fullAccessWarning = d["fullAccessWarning"].string
            val computerAccess = f["computerAccess"]
            val fullAccess = computerAccess["access"].string == "full"
            // Full access counts as having no computer only when the `computer` key is absent.
            val fullWithoutComputer = fullAccess && computerAccess["computer"] == null
            // Computer choices carry unique UUIDs and are offered only for
            // full access without a chosen computer.
            val computerChoices = d["computerChoices"].array?.map { choice ->
                val id = choice["id"].string?.takeIf { AgentsPlaceApi.isUuid(it) }
                    ?: throw ChiefError.unreadable("chief_agent_draft")
                // A choice's name must be non-blank, and its id must be a UUID.
                val name = choice["name"].string?.takeIf(String::isNotBlank)
                    ?: throw ChiefError.unreadable("chief_agent_draft")
                ComputerChoice(id, name)
            } ?: emptyList()
            val choiceIDs = computerChoices.map { it.id }
            // An empty or absent choice list always passes. Any choice at all is refused unless
            // access is full and no computer is chosen.
            if (choiceIDs.toSet().size != choiceIDs.size || choiceIDs.isNotEmpty() && !fullWithoutComputer) {
                throw ChiefError.unreadable("chief_agent_draft")
            }
            // Full access without a chosen computer can't be ready; with one,
            // it must carry a warning.
            if (fullAccess &&
                if (fullWithoutComputer) ready else fullAccessWarning.isNullOrBlank()
            ) {
                throw ChiefError.unreadable("chief_agent_draft")
            }
            // Only a presentation of the known schema is read.
            val p = d["presentation"]?.takeIf { it["schema"].string == "chief-agent-setup-presentation/v1" }
            val presented = p?.let {
                // Changed parts come before unchanged ones, and each keeps its order.
                val changed = it["changes"].array.orEmpty() + it["unchanged"].array.orEmpty()
                changed.mapNotNull { c ->
                    val part = c["part"].string?.takeIf { s -> s.isNotBlank() } ?: return@mapNotNull null
                    val state = c["state"].string?.takeIf { s -> s.isNotBlank() } ?: return@mapNotNull null
                    Presented(
                        part = part,
                        state = state,
                        before = c["before"].string?.takeIf { s -> s.isNotBlank() },
                        decisionBearing = c["decisionBearing"].bool == true,
                    )
                }
            } ?: emptyList()
            // The card is read whole or not at all; an update carries none.
            val review = AgentSetupReview(
                id = id, version = version,
                hash = hash,
                status = status, ready = ready, fields = JsonObject(f), name = agentName,
                updatesAgent = updatesAgent, decision = decision,
                orgId = worksFor["orgId"].string?.takeIf { s -> SpacesApi.isId(s) },
                newCompany = worksFor["newCompany"].bool == true,
                sections = sections, caps = caps, needs = needs,
                fullAccessWarning = fullAccessWarning,
                computerChoices = computerChoices,
                conversation = d["chief"]["conversationId"].string,
                chiefProblem = d["chief"]["problem"].string,
                headline = p?.get("headline")?.string?.takeIf { it.isNotBlank() },
                presentationKind = p?.get("kind")?.string?.takeIf { it.isNotBlank() },
                presented = presented,
                card = if (updatesAgent) null else Card.of(d["card"]),
            )
            // Both conditions already follow from how `ready` and `card` are built above. The
            // check keeps later edits from breaking them.
            post(!review.ready || review.needs.isEmpty()) { "a ready review has what it needs" }
            post(review.card == null || !review.updatesAgent) { "only a new agent's review is one card" }
            return review
        }
    }
}
