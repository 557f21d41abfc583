/*
 * Turns API work into a suspend lambda that ignores its String.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi

private fun <T> AccountModel.act(work: suspend AccountPageApi.() -> T): suspend (String) -> T = { api.work() }
