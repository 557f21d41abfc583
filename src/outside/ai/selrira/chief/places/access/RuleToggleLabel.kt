package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AccessRule
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The rule's toggle reads what a tap does, not what the rule is. */
internal class RuleToggleLabel(private val rule: AccessRule) {
    @Composable
    operator fun RowScope.invoke() {
        // A paused rule offers "Resume" and a running one offers "Pause".
        ButtonText(if (rule.paused) "Resume" else "Pause")
    }
}
