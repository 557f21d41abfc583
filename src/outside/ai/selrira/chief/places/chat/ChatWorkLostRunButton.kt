package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.WorkElsewhere
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** "Run it on …" — the content of the button that moves the work elsewhere. */
private class ChatWorkLostRunButton(
    private val elsewhere: WorkElsewhere,
) {
	/**
	 * Text comes from elsewhere.label; a label "desk" gives "Run it on desk".
	 */
	@Composable
	operator fun invoke(scope: RowScope) {
		ButtonText("Run it on ${elsewhere.label}")
	}
}
