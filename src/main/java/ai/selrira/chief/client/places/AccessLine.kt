/*
 * Holds one access line between a space and an agent at an AgentLevel. of() builds it from a JSON
 * element, returns null when the space, agent or level is missing, and trims the longer texts.
 * Equality and hashing cover all seven fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One line of access between a space and an agent, at a level.
 */
class AccessLine(
  val spaceId: String?,
  /** The space's name. */
  val space: String,
  val agentId: String?,
  /** The agent's name. */
  val agent: String,
  val level: AgentLevel,
  val kind: String?,
  val wake: String?,
) {
  init {
    pre(space.isNotEmpty() && agent.isNotEmpty()) { "a line names its space and its agent" }
  }

  companion object {
    /** Returns one line, or `null` when its space, agent or level is missing; long texts are cut short. */
    public fun of(value: JsonElement): AccessLine? {
      // Space is cut to 200 characters and agent to 120. A missing value stops parsing with null
      // before the level is read.
      val space = ChatJson.text(value["space"])?.take(200) ?: return null
      val agent = ChatJson.text(value["agent"])?.take(120) ?: return null
      // The level is read from the whole element rather than one field, so AgentLevel.of decides
      // which keys it looks at.
      val level = AgentLevel.of(value) ?: return null
      return AccessLine(
        ChatJson.text(value["spaceId"]),
        space,
        ChatJson.text(value["agentId"]),
        agent,
        level,
        ChatJson.text(value["kind"])?.take(40),
        ChatJson.text(value["wake"])?.take(40),
      )
    }
  }

  /**
   * Two lines that differ only in wake, say, compare unequal, because every field takes part here.
   */
  override fun equals(other: Any?): Boolean = this === other ||
    (other is AccessLine &&
      spaceId == other.spaceId &&
      space == other.space &&
      agentId == other.agentId &&
      agent == other.agent &&
      level == other.level &&
      kind == other.kind &&
      wake == other.wake)

  /**
   * Each of the seven fields feeds the hash as it feeds equals, so equal lines hash alike. Absent
   * optional fields count as 0.
   */
  override fun hashCode(): Int {
    var result = spaceId?.hashCode() ?: 0
    result = 31 * result + space.hashCode()
    result = 31 * result + (agentId?.hashCode() ?: 0)
    result = 31 * result + agent.hashCode()
    result = 31 * result + level.hashCode()
    result = 31 * result + (kind?.hashCode() ?: 0)
    result = 31 * result + (wake?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String =
    "AccessLine(" +
      "spaceId=${spaceId}, space=${space}, agentId=${agentId}, agent=${agent}, level=${level}, kind=${kind}, wake=${wake}" +
      ")"
}
