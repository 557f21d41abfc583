package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A space draft read back from the domain: its id and version, what was said, how the
 *  space is set up, who and what is in it, the marks on its questions, and the space it
 *  made, if any. */
public data class SpaceDraftView(
    val id: String,
    val version: Int,
    val status: String,
    val said: String,
    val saidByYou: Boolean,
    val orgName: String,
    val orgId: String?,
    val name: String?,
    val about: String?,
    val how: DraftHow,
    val people: List<Pair<String, String>>,
    val emails: List<String>,
    val agents: List<String>,
    val withChief: Boolean,
    val askFirst: Boolean,
    val marks: Map<String, DraftMark>,
    val chiefConversation: String?,
    val chiefProblem: String?,
    /** The id of the space this draft made, when the draft carries a valid one. */
    val spaceId: String?,
    /** What the draft still needs, as the domain lists it. */
    val needs: List<String>,
) {
    /**
     * of() checks all three values first and throws ChiefError, so this only fails when a view is
     * built directly.
     */
    init {
        pre(id.isNotEmpty() && said.isNotEmpty() && version >= 1) { "a draft, its version and what was said" }
    }

    /**
     * Only the exact status "drafting" counts; of() reads a missing status as drafting too.
     */
    val drafting: Boolean get() = status == "drafting"

    internal companion object {
        /** Read the `draft` object out of a domain response, throwing [ChiefError] as an
         *  unreadable [what] when its id, what was said or its version is missing or invalid. */
        fun of(data: JsonElement?, what: String): SpaceDraftView {
            val d = data?.get("draft") ?: throw ChiefError.unreadable(what)
            // The id must pass SpacesApi.isId, which is stricter than the non-empty rule in init,
            // so a present but malformed id is still unreadable.
            val id = d["id"]?.string?.takeIf { SpacesApi.isId(it) }
                ?: throw ChiefError.unreadable(what)
            // A blank said is rejected here, though init only refuses an empty one; reading from
            // the domain is the stricter path.
            val said = d["said"]?.string?.takeIf { it.isNotBlank() }
                ?: throw ChiefError.unreadable(what)
            // When how is absent, the draft still reads: preset "none", no differences, line "Not
            // chosen yet".
            val how = d["how"]
            // The kind lives on how itself, while the preset's id and name come from this nested
            // object.
            val preset = how?.get("preset")
            val view = SpaceDraftView(
                id = id,
                version = d["version"]?.int?.takeIf { it >= 1 } ?: throw ChiefError.unreadable(what),
                // A draft with no status is still drafting.
                status = d["status"]?.string ?: "drafting",
                said = said,
                // Said by you unless the draft says an agent said it.
                saidByYou = d["saidBy"]?.string != "agent",
                orgName = d["org"]?.get("name")?.string?.takeIf { it.isNotBlank() } ?: "your org",
                orgId = d["org"]?.get("id")?.string?.takeIf(SpacesApi::isId),
                name = d["name"]?.string?.takeIf { it.isNotBlank() },
                about = d["about"]?.string?.takeIf { it.isNotBlank() },
                how = DraftHow(
                    kind = how?.get("kind")?.string ?: "none",
                    presetId = preset?.get("id")?.string,
                    presetName = preset?.get("name")?.string,
                    securityDraft = how?.get("securityDraft")?.string?.takeIf(SpacesApi::isId),
                    // Differences without a label are skipped; the switch id falls back to the label.
                    differences = how?.get("differences")?.array?.mapNotNull { switch ->
                        val label = switch["label"]?.string ?: return@mapNotNull null
                        // A difference is eased only when "on" is the boolean true; a missing or
                        // other value reads as not eased.
                        DraftHow.Difference(
                            switch = switch["switch"]?.string ?: label,
                            label = label,
                            on = switch["on"]?.bool == true,
                        )
                    } ?: emptyList(),
                    line = how?.get("line")?.string?.takeIf { it.isNotBlank() } ?: "Not chosen yet",
                ),
                people = d["people"]?.array?.mapNotNull { person ->
                    val who = person["userId"]?.string ?: return@mapNotNull null
                    // A person without a userId is dropped, and one without a name shows as
                    // "Someone".
                    who to (person["name"]?.string ?: "Someone")
                } ?: emptyList(),
                emails = d["emails"]?.array?.mapNotNull { it.string } ?: emptyList(),
                agents = d["agents"]?.array?.mapNotNull { it.string } ?: emptyList(),
                // Both are on unless the draft says false.
                withChief = d["withChief"]?.bool ?: true,
                askFirst = d["link"]?.get("askFirst")?.bool ?: true,
                // Only marks with a known wire value survive; an unknown one is read as no mark.
                marks = d["marks"]?.obj?.mapNotNull { (questionId, wire) ->
                    DraftMark.entries.find { it.wire == wire.string }?.let { questionId to it }
                }?.toMap() ?: emptyMap(),
                chiefConversation = d["chief"]?.get("conversationId")?.string,
                chiefProblem = d["chief"]?.get("problem")?.string?.takeIf { it.isNotBlank() },
                spaceId = d["spaceId"]?.string?.takeIf(SpacesApi::isId),
                needs = d["needs"]?.array?.mapNotNull { it.string } ?: emptyList(),
            )
            // The built view must keep the id that was checked above.
            check(ContractKind.POSTCONDITION, view.id == id) { "the draft named" }
            return view
        }
    }
}
