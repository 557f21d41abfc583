package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One of an agent's caps, as a card. **/
class AgentCapCard(
    val capId: String,
    val label: String,
    /** The state word, `waiting` when the workspace sent none. **/
    val state: String,
    val operations: List<CapOperationWords>,
    /** Why it is waiting, in plain words, when the workspace would say. **/
    val reason: String?,
    /** What this cap is for, when that is the honest way to name it — `mailbox` is the email cap. **/
    val kind: String?,
    val triggers: List<String>,
    val own: Boolean,
    /** The mail program, when the cap has one. **/
    val mailProgram: String?,
    val mailKeyId: String?,
) {
    /**
     * Matches the exact, case-sensitive trigger word `email`.
     */
    val offersEmail: Boolean get() = triggers.contains("email")
    val isDisabled: Boolean get() = state == "disabled"
    /** A `mailbox` kind or the `email` trigger marks the email cap. **/
    val isInbox: Boolean get() = kind == "mailbox" || offersEmail
    init {
        // Cannot fail from `of`, since the label there falls back to the cap id.
        pre(capId.isNotEmpty() && label.isNotEmpty()) { "a cap card names its cap" }
    }

    companion object {
        fun of(value: JsonElement): AgentCapCard? {
            // `capId`, `cap_id` and `id` are tried in that order. Without a cap id the card is
            // dropped.
            val capId = AgentsPlaceApi.words(value["capId"].string)
                ?: AgentsPlaceApi.words(value["cap_id"].string)
                ?: AgentsPlaceApi.words(value["id"].string)
                ?: return null
            // The label falls back from `label` to `title`, then to the cap id. `own` is true only
            // for a JSON true.
            return AgentCapCard(
                capId = capId,
                label = AgentsPlaceApi.words(value["label"].string ?: value["title"].string) ?: capId,
                state = AgentsPlaceApi.words(value["state"].string) ?: "waiting",
                operations = CapOperationWords.list(value["operations"]),
                reason = AgentsPlaceApi.words(value["reason"].string),
                kind = AgentsPlaceApi.words(value["kind"].string),
                triggers = value["triggers"].array?.mapNotNull { it.string } ?: emptyList(),
                own = value["own"].bool == true,
                mailProgram = AgentsPlaceApi.words(value["mail"]["program"].string),
                mailKeyId = AgentsPlaceApi.words(value["mail"]["keyId"].string),
            )
        }

        /** The cards in order, each cap id once. **/
        fun list(element: JsonElement?): List<AgentCapCard> {
            // The first card with a cap id wins and later duplicates are dropped. Cards that fail
            // to parse are skipped before this check, so they claim no id.
            val seen = mutableSetOf<String>()
            return element.array.orEmpty()
                .mapNotNull(::of)
                .filter { seen.add(it.capId) }
        }
    }
}
