/*
 * Builds the org list from a JSON answer. Up to 50 entries come from "orgs", then the single "org"
 * entry, each added through one helper that skips invalid or already seen ids. current is the
 * "org" id when valid; that same entry then passes add's checks or was already listed, so a
 * non-null current always names an org in the list.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

class WorkOrgs(val orgs: List<WorkOrg>, val current: String?) {
    init {
        // The constructor rejects repeated ids, which is why of() tracks the ids it has seen.
        pre(orgs.map { it.id }.toSet().size == orgs.size) { "each org once" }
        pre(current == null || OrgIds.valid(current)) { "the org worked in, by its id" }
    }

    companion object {
        /** Whether an org is personal: its personal flag, else a kind of "personal". */
        fun personal(value: JsonElement?): Boolean =
            value["personal"].bool ?: (value["kind"].string == "personal")

        fun of(answer: JsonElement): WorkOrgs {
            val known = mutableSetOf<String>()
            val orgs = ArrayList<WorkOrg>()
            // The first occurrence wins. If org x is listed as a member in "orgs" and repeated in
            // "org" with admin true, it stays a member.
            fun add(value: JsonElement?, admin: Boolean) {
                val id = value["id"].string?.takeIf { OrgIds.valid(it) && it !in known } ?: return
                val personal = personal(value)
                // A name is trimmed, and a blank one or one over 200 chars falls back to
                // "Personal" or "Your org" by the personal test.
                val name = value["name"].string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }
                    ?: if (personal) "Personal" else "Your org"
                known += id
                orgs.add(WorkOrg(id, name, personal, admin, OrgMark.of(value["mark"])))
            }
            /** Each listed org is admin by its role. */
            answer["orgs"].array.orEmpty().take(50)
                .forEach { add(it, it["role"].string == "admin") }
            /** A single-org payload may carry the account admin flag. */
            val current = answer["org"]
            add(current, current["admin"].bool == true || current["role"].string == "admin")
            val result = WorkOrgs(orgs, current["id"].string?.takeIf { OrgIds.valid(it) })
            post(result.orgs.map { it.id }.toSet().size == result.orgs.size) { "each org once" }
            return result
        }
    }
}
