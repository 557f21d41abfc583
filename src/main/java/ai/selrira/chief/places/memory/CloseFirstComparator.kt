/*
 * Sorts people so those with isClose true come before those without.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson

internal class CloseFirstComparator : Comparator<MemoryPerson> {
  override fun compare(a: MemoryPerson, b: MemoryPerson) = compareValues(b.isClose, a.isClose)
}
