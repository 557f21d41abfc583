/*
 * Wraps a list of MemoryPerson values in one holder class.
 */
package ai.selrira.chief.client.places

class PeopleRead(val people: List<MemoryPerson>)
