package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.SpacesApi
import kotlinx.serialization.json.JsonElement

/** Invites by address. An address new to Chief gets one email that brings them to Chief and the space. */
suspend fun inviteByAddress(api: SpacesApi, space: String, address: String, model: SpacesModel, request: String, quiet: Boolean): String {
    val resultEl: JsonElement = api.invite(space, address, model.requestKey(request))
    // If invite throws, this request's key stays in requestKeys, so a retry can reuse it.
    model.requestKeys.remove(request)
    // When quiet, the result is empty; a missing or non-true newToChief counts as known.
    return if (quiet) "" else if (resultEl["newToChief"].bool == true) {
        "Invited $address. They're new to Chief, so one email invites them to Chief and the space; they're in as soon as they open it."
    } else {
        "Invited $address. They join from their Spaces page."
    }
}
