package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.places.KeyFolder
import ai.selrira.chief.client.places.KeyLocal
import java.time.Instant

/** How one folder of a machine's Chief reads in its row. */
internal object FolderWords {
    /** The path as shown: the home folder it sits in is said as ~. */
    fun shown(path: String): String = Regex("^(/Users|/home)/[^/]+").replace(path, "~")

    /** Who left the folder out and when; else who added or found it, its sessions and its last read. */
    fun line(row: KeyRow, local: KeyLocal, folder: KeyFolder, now: Instant): String {
        folder.excluded?.let { return "Excluded by ${it.by.words}, ${KeyWords.past(it.at, now)}" }
        val parts = listOfNotNull(
            folder.added?.let { "Added by ${it.by.words}" } ?: folder.foundBy?.let { "Found by $it" },
            folder.sessions?.let { KeyWords.count(it, "session") },
            folder.lastReadAt?.let(ChiefTime::date)?.let { "Last read ${KeyWords.ago(it, now)}" },
        )
        return parts.joinToString(" · ").ifEmpty { "Read by Chief on ${row.machine ?: local.device ?: "your machine"}" }
    }
}
