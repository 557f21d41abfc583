/*
 * Draws one of two choice rows by index. Row 0 opens the Add route, and any other index sets the
 * setups flag to true.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class `AgentsNewKtNewAgentPage55`(private val `$found`: String?, private val `$model`: AgentsModel,
    private val `$setups$delegate`: MutableState<Boolean>) {
  @Composable
  public operator fun invoke(i: Int) {
    if (i == 0) {
      // With a found value, NewAgentWords.foundOn supplies the text. With null, the fixed desktop
      // text is shown.
      val words: String = `$found`?.let { NewAgentWords.foundOn(it) } ?:
          "On a computer with Chief Desktop"
      val open: () -> Unit = remember(`$model`) {
          {
              `$model`.push(AgentsRoute.Add)
              Unit
          }
      }
      ChoiceLine("Claude Code \u00b7 Antigravity", words, open)
    } else {
      // With no keys, this lambda is made once and kept across recompositions.
      val open: () -> Unit = remember() { { `$setups$delegate`.value = true } }
      ChoiceLine("Hermes, OpenClaw, Claude, ChatGPT", "Step-by-step setup",
          open)
    }
  }
}
