/*
 * Leaves the organization, then returns a confirmation naming it.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.OrgView

internal suspend fun leaveOrgMessage(api: AccountPageApi, view: OrgView): String {
    api.leaveOrg(view.id)
    return "You left ${view.name}."
}
