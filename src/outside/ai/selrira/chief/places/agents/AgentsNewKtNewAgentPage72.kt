/*
 * Draws the two rows of the setups list. Row 0 pushes Where and any other index pushes AddApp.
 * Before pushing, each row sets the setups flag to false.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class `AgentsNewKtNewAgentPage72`(private val `$model`: AgentsModel,
    private val `$setups$delegate`: MutableState<Boolean>) {
  @Composable
  public operator fun invoke(i: Int) {
    if (i == 0) {
      val open: () -> Unit = remember(`$model`) {
              {
                  // The flag is cleared before the push, so the setups list is closed by the time
                  // the new route is on the stack.
                  `$setups$delegate`.value = false
                  `$model`.push(AgentsRoute.Where())
                  Unit
              }
          }
      ChoiceLine(
        "Agents you already run",
        "Hermes, OpenClaw or another agent system, on a server or in its cloud. Each of its agents joins Chief as one of yours, and you choose what each may reach.",
        open)
    } else {
      // Every index other than 0 shows addWays[1], so addWays needs at least two entries or this
      // line throws.
      val way: AddWay = addWays[1]
      val open: () -> Unit = remember(`$model`) {
              {
                  `$setups$delegate`.value = false
                  `$model`.push(AgentsRoute.AddApp())
                  Unit
              }
          }
      ChoiceLine(way.title, way.words, open)
    }
  }
}
