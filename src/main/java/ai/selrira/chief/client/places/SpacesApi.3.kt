package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

public class SpacesApi internal constructor(public val tools: ToolClient) {
  /** Capabilities live right now across connectors, without duplicate ids. */
  public suspend fun liveCaps(): List<SpaceLiveCap> {
    val value = tools.call("chief_list")
    val caps = value["caps"].array
      ?: throw ChiefError.unreadable("chief_list")
    // Entries that fail to parse are skipped, and a repeated capId keeps its first entry.
    val parsed = caps.mapNotNull(
      SpaceLiveCap::of
    ).distinctBy(
      SpaceLiveCap::capId
    )
    check(
      ContractKind.POSTCONDITION,
      parsed.map { cap ->
        cap.capId
      }.toSet().size == parsed.size,
    ) { "capability ids are unique" }
    return parsed
  }

  /** Recent log lines of one space, limited to `limit` lines. */
  public suspend fun log(spaceId: String, limit: Int): List<SpaceLogLine> {
    pre(isId(spaceId)) { "Spaces id: ${spaceId}" }
    // For example, 0 or 1001 lines fail here.
    pre(limit in 1..1000) { "1..1000 lines" }
    val value = tools.call(
      "chief_space_log",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "limit" to limit,
      ),
    )
    val array = value["log"].array
      ?: throw ChiefError.unreadable("chief_space_log")
    val lines = array.mapNotNull(
      SpaceLogLine::of
    )
    check(
      ContractKind.POSTCONDITION,
      lines.size <= array.size,
    ) { "no more lines than were read" }
    return lines
  }

  /**
   * Rename one discussion root. The title is trimmed and must then be
   * 1..200 characters.
   */
  public suspend fun renameDiscussion(
    spaceId: String,
    rootId: String,
    title: String,
  ): SpaceDiscussion {
    pre(SpacesApi.isId(spaceId) && SpacesApi.isId(rootId)) { "Spaces id: ${spaceId} ${rootId}" }
    // Trimming comes before the length rule, so "  a  " is sent as "a" and a title of only blanks
    // is refused.
    val sent = title.trim()
    pre(sent.isNotEmpty() && sent.length <= 200) { "1..200 characters" }
    val value = tools.call(
      "chief_discussion_rename",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "rootId" to rootId,
        "title" to sent,
      ),
    )
    val discussion = SpaceDiscussion.of(
      value["discussion"]
    )?.takeIf({ it.id == rootId })
      ?: throw ChiefError.unreadable("chief_discussion_rename")
    check(
      ContractKind.POSTCONDITION,
      discussion.id == rootId,
    ) { "the renamed discussion is the asked-for root" }
    return discussion
  }

  /** Every waiting request for one space, each id once. */
  public suspend fun requests(spaceId: String): List<SpaceRequest> {
    pre(isId(spaceId)) { "Spaces id: ${spaceId}" }
    val value = tools.call(
      "chief_space_request_list",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "state" to "waiting",
      ),
    )
    // A missing requests array means no waiting requests, while log and liveCaps throw in that
    // case.
    val array = value["requests"].array
      ?: emptyList()
    val parsed = array.mapNotNull(SpaceRequest::of)
    // Requests of other spaces are dropped, then repeated ids keep their first entry.
    val items = parsed.filter {
      it.spaceId == spaceId
    }.distinctBy(
      SpaceRequest::id
    )
    check(
      ContractKind.POSTCONDITION,
      items.all { item ->
        item.spaceId == spaceId
      },
    ) { "only requests of the asked-for space" }
    return items
  }

  /** Set or hold the agent's authority for one space. */
  public suspend fun setAgentLevel(change: SpaceLevelChange, hold: Boolean): SpaceLevelAnswer {
    pre(isId(change.spaceId)) { "Spaces id: ${change.spaceId}" }
    // A held change may ask for any level but "here".
    pre(!hold || change.level != "here") { "a hold never sets here" }
    val box = change.sandbox
    val value = tools.call(
      "chief_space_agent_set",
      ChiefJson.objectOf(
        "spaceId" to change.spaceId,
        "agent" to change.agent,
        "level" to change.level,
        "computer" to change.computer,
        "folders" to change.folders,
        "runsPerHour" to change.runsPerHour,
        "asksFirst" to change.asksFirst,
        "until" to change.until,
        "mode" to if (box != null) "sandboxed" else null,
        "cpus" to box?.cpus,
        "memoryGb" to box?.memoryGb,
        "minutes" to box?.minutes,
        "diskGb" to box?.diskGb,
        "hold" to hold.takeIf { it },
      ),
    )
    // A held answer only counts when it was asked for and undoes this very tool.
    val held = (if (hold) HeldAllow.of(value) else null)?.takeIf { token ->
      token.undoTool == "chief_space_agent_set"
    }
    // When no matching held token came back, the reply is read as a direct set, so exactly one of
    // set or held is filled.
    val handoff = held?.let { token ->
      SpaceLevelAnswer(null, token)
    } ?: SpaceLevelAnswer(
      SpaceLevelSet.of(value),
      null,
    )
    check(
      ContractKind.POSTCONDITION,
      (handoff.set == null) != (handoff.held == null),
    ) { "exactly one of set or held" }
    return handoff
  }

  /** The share link of one space. */
  public suspend fun share(spaceId: String, askFirst: Boolean? = null): SpaceShareLink {
    pre(isId(spaceId)) { "Spaces id: ${spaceId}" }
    val value = tools.call(
      "chief_space_share",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "askFirst" to askFirst,
      ),
    )
    val link = SpaceShareLink.of(value, true)
    check(
      ContractKind.POSTCONDITION,
      link.live,
    ) { "the link is live" }
    return link
  }

  /** One space in full. */
  public suspend fun space(spaceId: String): SpaceDetail {
    pre(isId(spaceId)) { "Spaces id: ${spaceId}" }
    val value = tools.call(
      "chief_space_show",
      ChiefJson.objectOf("spaceId" to spaceId),
    )
    val parsed = SpaceDetail.of(value)
    // A reply for another space throws before the postcondition is reached.
    if (parsed.id != spaceId) throw ChiefError.unreadable("chief_space_show")
    check(
      ContractKind.POSTCONDITION,
      parsed.id == spaceId,
    ) { "the detail is the asked-for space" }
    return parsed
  }

  public companion object {
    /** A space id is 1..200 characters and holds no space. */
    public fun isId(id: String): Boolean = id.isNotEmpty() && id.length <= 200 && !id.contains(" ")
  }
}
