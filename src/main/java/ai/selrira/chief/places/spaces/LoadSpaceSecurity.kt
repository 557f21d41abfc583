/*
 * Asks the security model to load the settings for the given space.
 */
package ai.selrira.chief.places.spaces

suspend fun loadSpaceSecurity(security: SpaceSecurityModel, space: String) { security.load(space) }
