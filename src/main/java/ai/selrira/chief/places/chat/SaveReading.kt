/*
 * Saves the directory reading, first pausing 500 ms unless an immediate save is requested.
 */
package ai.selrira.chief.places.chat

import kotlinx.coroutines.delay

internal suspend fun saveReading(
    now: Boolean,
    saved: ChatSavedHistory,
    directory: ChatSavedReading,
    account: String,
    origin: String,
) {
    if (!now) delay(500L)
    saved.saveDirectory(directory, account, origin)
}
