/*
 * Orders discussion refs by their discussion value alone.
 */
package ai.selrira.chief.places.spaces

import kotlin.comparisons.compareValues

private class MigrateWritingComparator : Comparator<SpaceDiscussionRef> {
    /**
     * Equal discussions give zero, whatever else differs.
     */
    override fun compare(a: SpaceDiscussionRef, b: SpaceDiscussionRef): Int =
        compareValues(a.discussion, b.discussion)
}
