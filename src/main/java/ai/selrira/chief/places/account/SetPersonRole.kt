package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.OrgView

/** Sets the person's role and reports where they land. */
internal suspend fun setPersonRole(api: AccountPageApi, view: OrgView, person: OrgView.Person, role: String): String {
    api.setOrgMember(view.id, userId = person.id, role = role)
    // Any role other than exactly "admin", including other casing, is reported as a member.
    val where = if (role == "admin") "an admin" else "a member"
    return "${person.name} is $where now."
}

/** Change someone's role in an org. */
public suspend fun OrgsModel.setPersonRole(view: OrgView, person: OrgView.Person, role: String): Unit =
    act { setPersonRole(it, view, person, role) }
