/*
 * Suspends until the given map read finishes, adding nothing around it.
 */
package ai.selrira.chief.places.memory

internal suspend fun runReadMap(readMap: suspend () -> Unit) {
	readMap()
}
