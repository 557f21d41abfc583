/*
 * Orders people by a given comparator, then breaks ties by higher activityTotal first.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson

internal class ThenByActivityComparator(private val first: Comparator<MemoryPerson>) : Comparator<MemoryPerson> {
  override fun compare(a: MemoryPerson, b: MemoryPerson): Int {
    val primary = first.compare(a, b)
    // Arguments are swapped for descending order: with totals 5 and 3, compareValues(3, 5) is
    // negative, so 5 sorts first.
    return if (primary != 0) primary else compareValues(b.activityTotal, a.activityTotal)
  }
}
