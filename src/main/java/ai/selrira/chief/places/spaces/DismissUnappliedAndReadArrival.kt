/*
 * Dismisses the space's unapplied settings, then calls readArrival on the spaces model.
 */
package ai.selrira.chief.places.spaces

suspend fun applySpaceSettings(
    security: SpaceSecurityModel,
    space: String,
    spaces: SpacesModel,
) {
    security.dismissUnapplied(space)
    spaces.readArrival(space)
}
