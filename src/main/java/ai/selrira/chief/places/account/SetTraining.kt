package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.OrgView

/** Turn decision training on or off for an org. */
public suspend fun AccountPageApi.setTraining(view: OrgView, on: Boolean) =
    setDecisionTraining(view.id, on)
