/*
 * Orders files by their last path segment, compared as case-sensitive strings.
 */
package ai.selrira.chief.diagnostics

import java.io.File
import java.util.Comparator

/**
 * Orders files by name.
 */
internal class ByName : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
