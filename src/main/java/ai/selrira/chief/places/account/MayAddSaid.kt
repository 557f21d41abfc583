/*
 * Sets the may-add preference; the message follows the Boolean that setPeopleMayAdd returns, not
 * the requested on.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi

suspend fun AccountPageApi.mayAddSaid(on: Boolean): String =
    if (setPeopleMayAdd(on)) "People you know may add you to spaces." else "People you know now invite you, and you choose."
