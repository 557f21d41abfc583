package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.client.places.SpaceTagScope
import ai.selrira.chief.client.places.SpacesApi

/**
 * Reconcile the space's tags with the wanted ones: first drop the tags no
 * longer wanted, then set the new ones, each call only where they differ.
 */
suspend fun saveTagsMessage(
    api: SpacesApi,
    space: String,
    have: Set<String>,
    want: Set<String>,
    detail: SpaceDetail,
    tags: List<String>,
): String {
    // Tags are compared lowercased, so want and have must hold lowercase tags. Drops run before
    // adds. With tags Food and Rust and want {food}, only Rust is dropped.
    for (tag in detail.tags) if (tag.lowercase() !in want) api.setTag(space, tag, SpaceTagScope.SPACE, true)
    for (tag in tags) if (tag.lowercase() !in have) api.setTag(space, tag, SpaceTagScope.SPACE)
    return "Tags saved. Everyone in the space sees them."
}
