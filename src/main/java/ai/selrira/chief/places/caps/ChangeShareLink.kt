package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Fetch the share link of a cap. */
suspend fun changeShareLink(api: CapsApi, capId: String) = api.shareLink(capId)
