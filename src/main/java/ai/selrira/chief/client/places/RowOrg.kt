/*
 * Reads one organization from a row's JSON. The row is dropped when its id fails the org-id check,
 * and a fitting name is supplied when none is given.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One organization from a row. Its id is a valid org id and its name fits 1 to 200
 * characters; reading drops a row whose id is not valid.
 */
class RowOrg(
    val id: String,
    val name: String,
    val personal: Boolean,
    val role: String?,
    val mark: OrgMark?,
) {
    /**
     * The constructor enforces the same id and name bounds that reading applies, so any other
     * caller must already meet them.
     */
    init {
        pre(OrgIds.valid(id)) { "an org by its id" }
        pre(name.isNotEmpty() && name.length <= 200) { "an org's words" }
    }

    companion object {
        fun of(element: JsonElement?): RowOrg? {
            val o = element as? JsonObject ?: return null
            val id = o["id"].string?.takeIf { OrgIds.valid(it) } ?: return null
            val personal = o["personal"].bool == true
            val named = o["name"].string?.trim()
                ?.takeIf { it.length in 1..200 }
            // A missing, blank or over-long name falls back to fixed words; for example "   "
            // trims to empty, giving "Personal" for a personal org.
            val name = named ?: if (personal) "Personal" else "An org"
            // A role outside 1 to 40 characters after trimming becomes null, but the org is still
            // kept.
            val role = o["role"].string?.trim()
                ?.takeIf { it.length in 1..40 }
            val row = RowOrg(id, name, personal, role, OrgMark.of(o["mark"]))
            check(ContractKind.POSTCONDITION, row.id == id) { "the tag's org" }
            return row
        }
    }
}
