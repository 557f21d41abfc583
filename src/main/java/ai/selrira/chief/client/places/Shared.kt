package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/** Reading from the places someone has shared with you. */
val ChiefApi.shared: SharedApi get() = SharedApi(tools)
