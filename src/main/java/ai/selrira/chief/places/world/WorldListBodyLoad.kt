/*
 * Loads the world model by awaiting its load call directly.
 */
package ai.selrira.chief.places.world

internal suspend fun worldListBodyLoad(model: WorldModel) = model.load()
