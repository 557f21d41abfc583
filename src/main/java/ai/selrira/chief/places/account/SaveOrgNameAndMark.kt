/*
 * Sends the typed name and the possibly null mark as the organization update, then returns a short
 * confirmation.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.OrgView

internal suspend fun saveOrgNameAndMark(api: AccountPageApi, view: OrgView, typed: String, next: OrgMark?): String {
    api.updateOrg(view.id, typed, next)
    return "Saved."
}
