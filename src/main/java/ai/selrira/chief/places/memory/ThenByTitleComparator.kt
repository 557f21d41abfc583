/*
 * Orders people by a given comparator and settles its ties by comparing titles with byTitle.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson

internal class ThenByTitleComparator(
  private val first: Comparator<MemoryPerson>,
  private val byTitle: Comparator<in String>,
) : Comparator<MemoryPerson> {
  override fun compare(a: MemoryPerson, b: MemoryPerson) =
    first.compare(a, b).let { if (it != 0) it else byTitle.compare(a.title, b.title) }
}
