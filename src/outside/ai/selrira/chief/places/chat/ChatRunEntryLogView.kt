/*
 * Shows a run's log in RunLogView's PHONE form, with a callback that opens the run page through
 * openLink.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.LogForm
import ai.selrira.chief.client.places.RunLog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The phone form of a run's log. */
private class ChatRunEntryLogView(
	private val log: RunLog,
	private val openLink: (String) -> Unit,
	private val runPage: String,
) {
	@Composable
	fun Content() {
		// The callback is remembered by openLink and runPage, so RunLogView gets the same lambda
		// until one of them changes.
		RunLogView(
			log,
			LogForm.PHONE,
			remember(openLink, runPage) { { openLink(runPage) } },
		)
	}
}
