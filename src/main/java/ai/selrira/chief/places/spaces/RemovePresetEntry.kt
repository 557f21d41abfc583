/*
 * Removes an entry from the space's security settings, passing the current query and kind along.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityEntry

suspend fun removeKeptPresetAndRefresh(
    security: SpaceSecurityModel,
    space: String,
    entry: SecurityEntry,
    query: String?,
    kind: String?,
) {
    // A null query is passed as an empty string, while kind may stay null.
    security.remove(space, entry, query.orEmpty(), kind)
}
