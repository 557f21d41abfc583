/*
 * Sorts archived directory entries so the latest archivedAt comes first.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryArchived

internal fun List<DirectoryArchived>.sortedByArchivedAtDescending(): List<DirectoryArchived> =
    sortedByDescending { it.archivedAt }
