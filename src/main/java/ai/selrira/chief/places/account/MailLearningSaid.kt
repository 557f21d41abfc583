/*
 * Sets mail learning, returning the reply's said text, or a plain fallback when it is null.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi

suspend fun AccountPageApi.mailLearningSaid(on: Boolean): String =
    setMailLearning(on).said ?: if (on) "On." else "Off."
