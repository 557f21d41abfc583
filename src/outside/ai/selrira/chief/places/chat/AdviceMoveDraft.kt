/*
 * A suspending block for launch that moves the draft to one fixed destination, passing false as
 * moveDraft's second argument.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DraftDestination

import kotlinx.coroutines.CoroutineScope

// Private draft move submitter.
internal class AdviceMoveDraft(
  private val composer: ChatThread.Composer,
  private val candidate: DraftDestination,
) : suspend CoroutineScope.() -> Unit {
  
  /**
   * The scope parameter is unused.
   */
  override suspend operator fun invoke(`$this$launch`: CoroutineScope) {
    composer.moveDraft(candidate, false)
  }
}
