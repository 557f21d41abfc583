/*
 * Sets show-code and words the reply from the returned state, not from the argument.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi

suspend fun AccountPageApi.showsCodeSaid(on: Boolean): String =
    if (setShowsCode(on)) "Show code turned on." else "Show code turned off."
