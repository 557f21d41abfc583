package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/**
 * The orgs an agent can be hired under. `current` is this workspace's own org, built from `orgs`
 * plus the workspace's `org`.
 */
class AgentOwners(
    val owners: List<AgentOwner>,
    val current: String?,
) {
    init {
        // of() dedupes through `seen`, so only a list built elsewhere with a repeated id fails
        // here.
        post(owners.map { it.id }.toSet().size == owners.size) { "each org once" }
    }

    companion object {
        fun of(value: JsonElement): AgentOwners {
            val seen = LinkedHashSet<String>()
            val owners = ArrayList<AgentOwner>()
            for (row in value["orgs"]?.array ?: emptyList()) {
                // Rows with an empty id, an id over 64 or an id already seen are skipped, so the
                // first row for an id wins.
                val id = row["id"]?.string?.takeIf { it.isNotEmpty() && it.length <= 64 && seen.add(it) } ?: continue
                val personal = row["kind"]?.string == "personal"
                val name = AgentsPlaceApi.words(row["name"]?.string) ?: if (personal) "Just you" else "A company"
                // A personal org always counts as admin. Others count only when the role is
                // "admin".
                owners += AgentOwner(id, name, personal, admin = personal || row["role"]?.string == "admin")
            }
            // The workspace's own org is added when the list does not already hold it.
            val own = value["org"]
            val ownId = own?.get("id")?.string
            // seen.add doubles as the membership test, so an org already listed under `orgs` is
            // not added twice.
            if (!ownId.isNullOrEmpty() && ownId.length <= 64 && seen.add(ownId)) {
                val personal = own["kind"]?.string == "personal"
                owners += AgentOwner(
                    ownId,
                    AgentsPlaceApi.words(own["name"]?.string) ?: "Your org",
                    personal,
                    admin = personal || own["admin"]?.bool == true,
                )
            }
            // current is the own org's id even when that org came from `orgs` rather than being
            // added here.
            return AgentOwners(owners, current = ownId)
        }
    }
}
