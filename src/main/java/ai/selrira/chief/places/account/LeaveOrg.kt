package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.OrgView

/**
 * Take someone out of the org's people and return the line to show once done.
 */
public suspend fun AccountPageApi.leaveOrg(view: OrgView, person: OrgView.Person): String {
    // The org's id is passed as the slug, with remove set to drop this person.
    setOrgMember(
        orgId = view.id,
        userId = person.id,
        remove = true,
    )
    return "${person.name} is out of ${view.name}."
}
