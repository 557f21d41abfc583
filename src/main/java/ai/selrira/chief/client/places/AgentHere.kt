package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * One agent: its id, name, what it is, the spaces it is in and its line. A space row without an
 * id or a name is skipped.
 */
class AgentHere(
  val agentId: String,
  val name: String,
  val what: String,
  val spaces: List<Space>,
  val line: String,
  /** The path to this agent's place; `/agents/<id>` when the body gives none. */
  val path: String,
) {
  class Space(val spaceId: String, val name: String, val levelName: String?)

  init { pre(AgentsPlaceApi.isUuid(agentId) && name.isNotEmpty() && line.isNotEmpty()) { "an agent by its id, named, with its line" } }

  companion object {
    fun of(value: JsonElement): AgentHere? {
      // The uuid check runs here so a bad id returns null instead of failing the check in init.
      val id = OverviewRead.id(value["agentId"]) ?: return null
      if (!AgentsPlaceApi.isUuid(id)) return null
      val name = OverviewRead.words(value["name"], 200) ?: return null
      val line = OverviewRead.words(value["line"], 400) ?: return null
      // At most 200 rows are read, and the cap applies before rows without an id or name are
      // skipped, so fewer may remain.
      val spaces = value["spaces"]?.array?.take(200)
        ?.mapNotNull { item ->
          val spaceId = OverviewRead.words(item["spaceId"], 64) ?: return@mapNotNull null
          val spaceName = OverviewRead.words(item["name"], 200) ?: return@mapNotNull null
          Space(spaceId, spaceName, OverviewRead.words(item["levelName"], 40))
        } ?: emptyList()
      // With no `what` the name stands in for it; with no `path` the agent's own path is built
      // from its id.
      return AgentHere(id, name, OverviewRead.words(value["what"], 200) ?: name,
        spaces, line, OverviewRead.words(value["path"], 300) ?: "/agents/$id")
    }
  }
}
