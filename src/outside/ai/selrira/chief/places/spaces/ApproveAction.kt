package ai.selrira.chief.places.spaces

// Runs the approve callback; the Boolean argument is ignored.
internal class ApproveAction(private val caps: suspend () -> Unit) {
  /**
   * caps runs in the caller's coroutine; nothing here catches its failure.
   */
  @Suppress("UNUSED_PARAMETER")
  suspend operator fun invoke(value: Boolean) { caps() }
}
