/*
 * Chooses the turn-on button label. Busy takes priority. Otherwise an empty applied list gives the
 * first-time text, and a non-empty one gives the retry text.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class `AgentsNewKtNewAgentReview43`(private val `$busy`: Boolean, private val `$applied`: List<Any>) {
  @Composable
  public operator fun RowScope.invoke() {
    ButtonText(if (`$busy`) "Turning on\u2026"
        else if (`$applied`.isEmpty()) "Turn on agent" else "Retry setup")
  }
}
