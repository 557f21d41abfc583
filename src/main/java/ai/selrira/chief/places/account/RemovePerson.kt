package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView

/** Take someone out of an org. */
public suspend fun OrgsModel.removePerson(view: OrgView, person: OrgView.Person): Unit =
    act { it.leaveOrg(view, person) }
