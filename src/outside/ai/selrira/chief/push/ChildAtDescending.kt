/*
 * Sorts ChiefPush.Child values by at in descending order, largest first.
 */
package ai.selrira.chief.push

import java.util.Comparator

private class ChildAtDescending : Comparator<ChiefPush.Child> {

  override fun compare(first: ChiefPush.Child, second: ChiefPush.Child) = compareValues(second.at, first.at)
}
