/*
 * Turns an org's decision training on or off through the model's act call.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.OrgView

/**
 * The api that act supplies passes view.id and on to setDecisionTraining.
 */
public suspend fun OrgsModel.applyTraining(view: OrgView, on: Boolean): Unit =
    act { it.setTraining(view, on) }
