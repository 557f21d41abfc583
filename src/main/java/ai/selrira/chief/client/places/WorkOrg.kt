/*
 * An organization entry whose id must pass OrgIds.valid and whose name is nonempty; title and role
 * are display labels derived from the two flags.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.contract.pre

class WorkOrg(val id: String, val name: String, val personal: Boolean, val admin: Boolean, val mark: OrgMark?) {
    init {
        pre(OrgIds.valid(id)) { "an org by its id" }
        pre(name.isNotEmpty()) { "an org has a name" }
    }

    val title: String get() = if (personal) "Personal" else name

    val role: String get() = if (admin) "admin" else "member"

    companion object
}
