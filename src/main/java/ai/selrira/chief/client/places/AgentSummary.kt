package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/// An agent as the agents place lists it: its kind, name, status, machine and purpose.
public class AgentSummary(
  public val id: String,
  /// The short kind word. The enum is `agentKind`.
  public val kind: String,
  public val name: String,
  public val slug: String?,
  public val status: String?,
  /// The machine, as raw JSON: a name, or an object carrying one.
  public val machine: JsonElement?,
  public val deviceId: String?,
  public val purpose: String?,
  public val revokedAt: String?,
  /// The raw grant; use `grantSummary`.
  public val grant: JsonElement?,
  public val row: AgentRowView?,
  public val managed: JsonElement?,
  /// The face glyph, read beside the row or inside it.
  public val face: String?,
) {
  init {
    pre(id.isNotEmpty() && name.isNotEmpty()) { "an agent has an id and a name" }
  }

  public val agentKind: AgentKind get() = AgentKind.of(kind)

  /// The slug as an @handle, else the name itself.
  public val handle: String
    get() {
      slug?.takeIf { it.isNotEmpty() }?.let {
        // A slug "abc" shows as "@abc", and "@abc" stays as it is. An empty or missing slug falls
        // back to the name.
        return if (it.startsWith("@")) it else "@$it"
      }
      return name
    }

  /// A standing agent with a slug by its handle, any other by its id.
  public val reference: String
    get() = if (agentKind == AgentKind.STANDING && !slug.isNullOrEmpty()) handle else id

  /**
   * A bare string wins. Otherwise "name", then "machineName", is read from inside an object.
   */
  public val machineName: String?
    get() =
      AgentsPlaceApi.words(
        machine.string
          ?: machine["name"].string
          ?: machine["machineName"].string,
      )

  /// Whether it is neither revoked nor retired.
  public val isLive: Boolean get() = revokedAt == null && status !in setOf("revoked", "retired")

  /// The grant, parsed into what it shows you.
  public val grantSummary: AgentGrant? get() = grant?.let { AgentGrant.of(it) }

  internal companion object {
    fun of(value: JsonElement): AgentSummary? {
      // An id failing the ref check drops the whole entry rather than throwing in init.
      val id = value["id"].string?.takeIf { AgentsPlaceApi.isRef(it) } ?: return null
      val kind = value["kind"].string ?: return null
      // A slug over 190 characters or failing the ref check becomes null, but the agent itself is
      // kept.
      val slug = value["slug"].string?.takeIf { it.length <= 190 && AgentsPlaceApi.isRef(it) }
      // With no usable name the slug stands in, so an agent known only by its slug still lists.
      // With neither, the entry is dropped.
      val name = AgentsPlaceApi.words(value["name"].string) ?: AgentsPlaceApi.words(slug) ?: return null
      // JSON null values are stored as Kotlin null, so later checks treat absent and null alike.
      return AgentSummary(
        id = id,
        kind = kind,
        name = name,
        slug = slug,
        status = value["status"].string,
        machine = value["machine"]?.takeIf { !it.isNull },
        deviceId = value["deviceId"].string,
        purpose = value["purpose"].string,
        revokedAt = value["revokedAt"].string,
        grant = value["grant"]?.takeIf { !it.isNull },
        row = AgentRowView.of(value["row"]),
        managed = value["managed"]?.takeIf { !it.isNull },
        // The face, read beside the row, else found inside it.
        face = agentFaceOf(value["face"]) ?: agentFaceOf(value["row"]["face"]),
      )
    }
  }
}
