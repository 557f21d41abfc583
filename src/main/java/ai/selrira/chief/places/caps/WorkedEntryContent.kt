package ai.selrira.chief.places.caps

import androidx.compose.runtime.Composable

/** Draws nothing for a worked entry. */
@Composable
private fun WorkedEntry(worked: BuilderEntry.Worked, enabled: Boolean) {
}
