package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView

/** Change someone's role in an org. */
public suspend fun OrgsModel.setPersonRole(view: OrgView, person: OrgView.Person, role: String): Unit =
    act { setPersonRole(it, view, person, role) }
