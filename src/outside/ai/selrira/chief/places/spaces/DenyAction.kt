package ai.selrira.chief.places.spaces

import kotlinx.coroutines.CoroutineScope

// Runs the deny callback with the given reason.
internal class DenyAction(private val note: suspend (String) -> Unit, private val why: String) {
  /**
   * The reason is fixed at construction, so later edits need a new instance.
   */
  suspend operator fun CoroutineScope.invoke() { note(why) }
}
