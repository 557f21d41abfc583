package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** "Wait for …" — the content of the button that waits for the machine. */
private class ChatWorkLostWaitButton(
    private val machine: String,
) {
	/**
	 * The machine string is used as given; "box" gives "Wait for box".
	 */
	@Composable
	operator fun invoke(scope: RowScope) {
		ButtonText("Wait for $machine")
	}
}
