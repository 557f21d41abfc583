/*
 * Closes the service in the model only when removal reports success.
 */
package ai.selrira.chief.places.keys

internal suspend fun removeAndClose(service: ServiceModel, model: KeysModel) {
    if (service.remove()) model.closeService()
}
