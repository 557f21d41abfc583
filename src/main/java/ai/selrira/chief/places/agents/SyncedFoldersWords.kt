package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.SourceCopy

/**
 * Words the synced-folders section shows.
 */
public object SyncedFoldersWords {
    /** The kinds of folder collection the section knows. */
    public val KINDS: Set<String> = setOf("obsidian")

    /** A copy's computer, marked "this computer" only on the computer it is on. */
    public fun machine(copy: SourceCopy, thisDevice: String?): String {
        thisDevice ?: return copy.machine
        // Device ids are compared without regard to case; "AB12" matches "ab12" and "AB12".
        return if (copy.deviceId.equals(thisDevice, ignoreCase = true)) "${copy.machine} (this computer)" else copy.machine
    }
}
