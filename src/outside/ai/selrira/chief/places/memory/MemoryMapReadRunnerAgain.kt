/*
 * Same pass-through as runReadMap: awaits the read callback and returns.
 */
package ai.selrira.chief.places.memory

internal suspend fun runReadMapAgain(readMap: suspend () -> Unit) {
	readMap()
}
