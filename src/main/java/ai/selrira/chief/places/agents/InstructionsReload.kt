/*
 * Calls the supplied suspending load function once and returns when it finishes.
 */
package ai.selrira.chief.places.agents

suspend fun instructionsReload(load: suspend () -> Unit) {
  load()
}
