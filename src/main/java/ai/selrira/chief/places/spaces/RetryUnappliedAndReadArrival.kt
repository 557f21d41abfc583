/*
 * Retries the space's unapplied settings with their stored ask, and only after that suspend call
 * returns does readArrival run.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityUnapplied

suspend fun applyUnappliedSettings(
    security: SpaceSecurityModel,
    space: String,
    unapplied: SecurityUnapplied,
    spaces: SpacesModel,
) {
    security.retryUnapplied(space, unapplied.ask)
    spaces.readArrival(space)
}
