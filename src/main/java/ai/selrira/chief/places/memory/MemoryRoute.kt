/*
 * Each sealed route carries only what its panel needs: a project, a person, a source summary or an
 * original's handle.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.MemoryProject

/** Where the memory panel is. */
sealed class MemoryRoute {
  /**
   * Views and Shared hold no data, yet as classes each instance compares equal only to itself.
   */
  class Views : MemoryRoute()
  class Evidence(val project: MemoryProject) : MemoryRoute()
  class Shared : MemoryRoute()
  class Person(val person: MemoryPerson) : MemoryRoute()
  class Browse(val summary: MemorySourceSummary) : MemoryRoute()
  class Original(val handle: String) : MemoryRoute()
}
