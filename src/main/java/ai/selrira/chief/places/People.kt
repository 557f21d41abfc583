package ai.selrira.chief.places

import androidx.compose.runtime.compositionLocalOf

/**
 * With compositionLocalOf, changing the provided map recomposes only its readers.
 */
val LocalPeople =
    compositionLocalOf<PeopleMap?> {
        // No people map unless one is provided.
        null
    }
