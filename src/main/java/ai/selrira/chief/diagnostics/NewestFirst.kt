package ai.selrira.chief.diagnostics

import java.io.File
import java.util.Comparator

/**
 * Orders files newest first, by last modification.
 */
internal class NewestFirst : Comparator<File> {
    /**
     * Swapping a and b puts the larger modification time first.
     */
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
