/*
 * Reloads the service by calling load again and returns its result.
 */
package ai.selrira.chief.places.keys

internal suspend fun reloadService(service: ServiceModel) = service.load()
