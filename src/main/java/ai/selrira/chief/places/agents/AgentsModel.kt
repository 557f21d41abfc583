package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefError

/**
 * Reuses the generic went-wrong message, with false as the notice's second field.
 */
fun cutOffNotice(): AgentsNotice =
    AgentsNotice(ChiefError.wentWrong().message, false)
