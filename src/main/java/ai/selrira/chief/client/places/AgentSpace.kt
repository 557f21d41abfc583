package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/// A space as the agents place shows it, with the local-agent reach fields for one that
/// takes part.
public data class AgentSpace(
  public val spaceId: String,
  public val name: String,
  public val people: Int,
  public val here: Boolean,
  public val level: AgentLevel?,
  /// The reach switch, only where it takes part.
  public val asksForMe: AsksForMe?,
  /// A warning about the space (only for one that takes part).
  public val warning: String?,
  /// Whether the space is paused (only for one that takes part).
  public val paused: Boolean?,
  /// Names of people in the space (only for one that takes part).
  public val peopleNames: List<String>,
) {
  init {
    pre(isId(spaceId) && name.isNotEmpty() && people >= 1) {
      "a space by its id and name, with at least the person in it"
    }
    pre(peopleNames.size <= 6 && peopleNames.all { it.isNotEmpty() && it.length <= 80 }) {
      "a few names, each short"
    }
    // The parser fills names, the switch and paused only when here is true, which keeps these
    // three checks from throwing on parsed input.
    pre(peopleNames.isEmpty() || here) { "names only where it takes part" }
    pre(asksForMe == null || here) { "the switch only where it takes part" }
    pre(paused == null || here) { "paused only where it takes part" }
  }

  public data class AsksForMe(
    public val on: Boolean,
    public val title: String,
    public val off: String,
    public val onWords: String,
  ) {
    init {
      pre(title.isNotEmpty() && off.isNotEmpty() && onWords.isNotEmpty()) {
        "a title, and words for both states"
      }
    }

    internal companion object {
      fun of(value: JsonElement): AsksForMe? {
        val on = value["asksForMe"].bool ?: return null
        val title = AgentsPlaceApi.words(value["asksForMeTitle"].string) ?: return null
        // Each state's words are trimmed and cut to 600 characters. If any piece is missing or
        // blank, the whole switch is absent rather than partly filled.
        val off = value["asksForMeWords"]["off"].string?.trim()?.take(600)
          ?.takeIf { it.isNotEmpty() } ?: return null
        val onWords = value["asksForMeWords"]["on"].string?.trim()?.take(600)
          ?.takeIf { it.isNotEmpty() } ?: return null
        return AsksForMe(on, title, off, onWords)
      }
    }
  }

  internal companion object {
    fun of(value: JsonElement): AgentSpace? {
      val spaceId = value["spaceId"].string?.takeIf { isId(it) } ?: return null
      val name = AgentsPlaceApi.words(value["name"].string) ?: return null
      // A missing or non-boolean here counts as not taking part.
      val here = value["here"].bool == true
      // A missing, zero or negative count reads as 1, so the people check in init always holds for
      // parsed spaces.
      val people = (value["people"].int ?: 1).coerceAtLeast(1)
      return AgentSpace(
        spaceId = spaceId,
        name = name,
        people = people,
        here = here,
        level = if (here) AgentLevel.of(value) else null,
        asksForMe = if (here) AsksForMe.of(value) else null,
        warning = if (here) AgentsPlaceApi.words(value["warning"].string)?.take(400) else null,
        paused = if (here) value["paused"].bool else null,
        peopleNames = if (here) names(value["peopleNames"]) else emptyList(),
      )
    }

    /// Reads up to six names, each trimmed and cut to 80 characters, dropping blank ones.
    fun names(element: JsonElement?): List<String> =
      (element.array ?: emptyList<JsonElement>())
        .take(50)
        .mapNotNull {
          // Trimmed again after the cut, because cutting at 80 can leave trailing spaces. Blank
          // entries are dropped before the final take, so they never use up any of the six slots.
          it.string?.trim()?.take(80)?.trim()?.takeIf { s -> s.isNotEmpty() }
        }
        .take(6)

    /**
     * One to 40 letters, digits, underscores or hyphens.
     */
    fun isId(id: String): Boolean = Regex("^[A-Za-z0-9_-]{1,40}$").matches(id)
  }
}
