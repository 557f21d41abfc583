package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Put the viewer's memory in or out of a space. The cached memories are only updated while
 *  the connection still belongs to the owner's account. */
suspend fun setMemoryNotice(
    api: SpacesApi,
    space: String,
    inSpace: Boolean,
    model: SpacesModel,
    connection: Int,
    owner: String,
): String {
    val memory = api.setMemory(space, inSpace)
    // The server change always happens. The returned memory is cached only for the same account,
    // so another account's cache is left alone.
    if (model.sameAccount(connection, owner)) model.memories = model.memories + (space to memory)
    return if (inSpace) "Your memory is in the space again."
    else "Your memory is out of the space. Nobody's agents recall from it there."
}
