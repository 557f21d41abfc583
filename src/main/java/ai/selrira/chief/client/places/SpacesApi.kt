/*
 * Wraps the server's space tools for a client. Each suspend method checks its arguments with
 * `pre`, makes one named call through the shared `ToolClient`, and turns the JSON reply into a
 * typed result, or throws `ChiefError.unreadable` when the reply lacks a field the method needs.
 * Many methods then check a postcondition on the parsed value. Examples are one entry per id, or a
 * reply that names the same space or discussion that was asked for. The class holds no state
 * beyond `tools`, and its sub-API properties build a new wrapper over that same client on every
 * read. A few methods hand their work to other API classes, and `list` and `inviteCandidates`
 * recover from one specific error code each.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj

/**
 * All calls go through the one `ToolClient` given here. No caching or per-instance state is added,
 * so instances can be created freely.
 */
class SpacesApi(
    val tools: ToolClient,
) {
    /**
     * Reads through to the server held by `tools` on each access; nothing is stored.
     */
    val origin get() = tools.server.origin

    /**
     * Each of these getters builds a new wrapper over the same `tools` every time it is read, so
     * callers should not expect identity or kept state between reads.
     */
    val addAgent get() = AddAgentApi(tools)

    val drafts get() = SpaceDraftsApi(tools)

    val board get() = SpaceBoardApi(tools)

    val filing get() = WorldFilingApi(tools)

    /**
     * Asks the server for a catch-up conversation on one discussion for the expected signed-in
     * account, and returns that conversation's id.
     */
    suspend fun privateCatchUp(
        spaceId: String,
        discussionId: String,
        expectedAccount: String,
        tapId: String,
    ): String {
        // `expectedAccount` and `tapId` must pass `ChatApi.isUuid`, while the space and discussion
        // only need to be non-blank.
        pre(spaceId.isNotBlank() && discussionId.isNotBlank() && ChatApi.isUuid(expectedAccount) && ChatApi.isUuid(tapId)) {
            "one signed-in member and one discussion"
        }
        val result = tools.call("chief_space_catch_up", ChiefJson.objectOf(
            "spaceId" to spaceId,
            "discussionId" to discussionId,
            "expectedAccount" to expectedAccount,
            "tapId" to tapId,
        ))
        // The reply counts only if `conversationId` is a string that also passes the UUID check. A
        // missing, non-text or malformed id ends in the unreadable error.
        return result.get("conversationId").string?.takeIf { ChatApi.isUuid(it) }
            ?: throw ChiefError.unreadable("chief_space_catch_up")
    }

    /**
     * Lists space summaries, optionally narrowed to a tag of 1 to 40 characters and to working
     * spaces.
     */
    suspend fun list(tag: String? = null, working: Boolean = false): List<SpaceSummary> {
        pre(tag == null || tag.length in 1..40) { "a tag of 1 to 40 characters" }
        val result = try {
            // `working` is sent as true, or as null when off, so an unfiltered request carries no
            // false flag.
            tools.call("chief_spaces", ChiefJson.objectOf("tag" to tag, "working" to working.takeIf { it }))
        } catch (error: ChiefError) {
            // A rejected working filter is retried without it.
            if (!working || error.code != ChiefError.Code.INVALID_INPUT) throw error
            // The retry passes `working = false`, so a second `INVALID_INPUT` is rethrown instead
            // of looping. For example, `list("x", true)` failing with `INVALID_INPUT` becomes
            // `list("x", false)`, and any error there propagates.
            return list(tag = tag, working = false)
        }
        // Entries that `SpaceSummary.of` cannot read are dropped, and repeats keep the first entry
        // for each id. A missing `spaces` array is unreadable, not an empty list.
        val spaces = result.get("spaces").array?.mapNotNull { SpaceSummary.of(it) }
            ?.distinctBy { it.id }
            ?: throw ChiefError.unreadable("chief_spaces")
        post(spaces.map { it.id }.distinct().size == spaces.size) { "each space is listed once" }
        return spaces
    }

    /**
     * Sends every filter field nested under one `management` object to the same `chief_spaces`
     * tool that `list` uses, and reads one page of results.
     */
    suspend fun management(filter: SpaceManagementFilter): SpaceManagementPage {
        val values = ChiefJson.objectOf(
            "query" to filter.query,
            "tag" to filter.tag,
            "capId" to filter.capId,
            "cursor" to filter.cursor,
        )
        val result = tools.call("chief_spaces", ChiefJson.objectOf("management" to values))
        return SpaceManagementPage.of(result) ?: throw ChiefError.unreadable("chief_spaces")
    }

    /**
     * The call has no arguments. `SpaceCounts.of` is given the raw reply, and the postcondition
     * then requires each counted space id to appear once.
     */
    suspend fun counts(): SpaceCounts {
        val counts = SpaceCounts.of(tools.call("chief_space_counts"))
        post(counts.spaces.map { it.id }.distinct().size == counts.spaces.size) {
            "each space is counted once"
        }
        return counts
    }

    /**
     * Reads received invitations only. A missing `received` array gives an empty list, unreadable
     * entries are skipped, and duplicates keep the first invitation per id.
     */
    suspend fun invitations(): List<SpaceInvitation> {
        val result = tools.call("chief_invite_list")
        return (result.get("received").array.orEmpty().mapNotNull {
            SpaceInvitation.of(it)
        }).distinctBy { it.id }.also { invitations ->
            check(ContractKind.POSTCONDITION, invitations.map { it.id }.distinct().size == invitations.size) {
                "each invitation once"
            }
        }
    }

    /**
     * Shared read path for the four shared-project tools. It checks the request shape, always asks
     * for at most 50 items, validates the continuation, scope hash and version ids in the reply,
     * and then returns the raw JSON for the caller to parse.
     */
    suspend fun projectRead(
        tool: String,
        spaceId: String,
        connectionId: String? = null,
        cursor: String? = null,
        handle: String? = null,
    ): JsonElement {
        // Only these four tool names may be passed. Any other tool string fails the precondition
        // before a call is made.
        pre(tool in setOf(
            "chief_space_projects",
            "chief_space_project",
            "chief_space_project_sources",
            "chief_space_source",
        )) { "shared project request, cursor, or visible handle" }
        // The space id must be exactly 26 characters drawn from digits and uppercase letters other
        // than I, L, O and U. This is stricter than `isId`.
        pre(Regex("^[0-9A-HJKMNP-TV-Z]{26}$").matches(spaceId)) { "conventional shared project ids" }
        // The pattern checks only length 36 and the hex-and-hyphen alphabet, not where the hyphens
        // sit.
        pre(connectionId == null || Regex("^[0-9a-fA-F-]{36}$").matches(connectionId)) {
            "scoped shared project request"
        }
        pre(cursor == null || cursor.isNotEmpty() && cursor.length <= 2000) { "non-empty project continuation" }
        pre(handle == null || handle.isNotEmpty() && handle.length <= 600) { "non-empty public project handle" }
        val result = tools.call(tool, ChiefJson.objectOf(
            "spaceId" to spaceId,
            "connectionId" to connectionId,
            "cursor" to cursor,
            "handle" to handle,
            "limit" to 50,
        ))
        // A returned cursor may be absent or JSON null. Otherwise it must be text of 1 to 2000
        // characters, the same bounds the request side applies, so it can be passed straight back
        // as `cursor`.
        val next = result.get("cursor")
        if (next != null && !next.isNull) {
            val value = next.string ?: throw ChiefError.unreadable("shared project continuation")
            if (value.isEmpty() || value.length > 2000) {
                throw ChiefError.unreadable("shared project continuation")
            }
        }
        // True only when a handle was given and `isProjectCodeHandle` accepts it. A null handle
        // makes this false.
        val code = handle?.let(::isProjectCodeHandle) == true
        // Reads other than the project list carry a scope hash, unless a code handle was given.
        if (tool != "chief_space_projects" && !code) {
            // A missing `basis.scopeHash` becomes an empty string here and fails the
            // 64-lowercase-hex match. For example, the sources tool without a code handle and with
            // no hash in the reply throws.
            if (!Regex("^[a-f0-9]{64}$").matches(result.get("basis").get("scopeHash").string.orEmpty())) {
                throw ChiefError.unreadable("shared project selection")
            }
        }
        // Both version fields are optional, but any present value must be a UUID string. See
        // `checkedProjectVersion`.
        checkedProjectVersion(result.get("artifact").get("version_id"))
        checkedProjectVersion(result.get("capture_ref").get("artifact_version_id"))
        // The source count may not exceed the limit of 50 that was sent. Each source's `versionId`
        // gets the same UUID check.
        result.get("sources").array?.let { sources ->
            if (sources.size > 50) throw ChiefError.unreadable("shared project sources")
            sources.forEach { checkedProjectVersion(it.get("versionId")) }
        }
        return result
    }

    /** Reads the typed code snapshot held by a Space-visible code folder handle. */
    suspend fun projectCode(spaceId: String, connection: String, codeFolderId: String): SpaceProjectCode {
        // Requiring a code handle up front means `projectRead` skips its scope-hash check for this
        // call.
        pre(isProjectCodeHandle(codeFolderId)) { "a code folder's handle" }
        val result = this.projectRead(
            "chief_space_project_sources",
            spaceId,
            connection,
            handle = codeFolderId,
        )
        // The reply must hold exactly one code row. Zero rows, several rows, or a missing `code`
        // array are all unreadable.
        val rows = result["code"].array
        if (rows == null || rows.size != 1) throw ChiefError.unreadable("shared project code")
        return SpaceProjectCode.of(rows[0])
    }

    /** Joins with [token] and returns the Space the join landed in. */
    suspend fun acceptJoin(token: String): JoinAccepted {
        // The token shape is decided by `JoinAccepted.isToken`, before any call is made.
        pre(JoinAccepted.isToken(token)) { "a valid invite token" }
        val result = this.tools.call(
            "chief_join_accept",
            ChiefJson.objectOf("token" to token),
        )
        // Both `spaceId` text and `status` exactly "joined" are required, so a reply with another
        // status is unreadable even when it names a space. The landing text may be null.
        val spaceId = ChatJson.text(result["spaceId"]) ?: throw ChiefError.unreadable("chief_join_accept")
        if (result["status"].string != "joined") throw ChiefError.unreadable("chief_join_accept")
        val accepted = JoinAccepted(spaceId, ChatJson.text(result["landing"]))
        check(ContractKind.POSTCONDITION, accepted.spaceId == spaceId) { "the accepted invite lands the Captain in its Space" }
        return accepted
    }

    /** Events from the stream of [spaceId]; at most [limit] of them. */
    suspend fun activity(spaceId: String, limit: Int): List<SpaceStreamEvent> {
        // `limit` is checked both here and after parsing. The server may send more than was asked,
        // so the list is cut with `take`.
        pre(isId(spaceId)) { "an existing Space" }
        pre(limit in 1..50) { "a bounded event window" }
        val result = this.tools.call(
            "chief_stream_list",
            ChiefJson.objectOf("spaceId" to spaceId, "limit" to limit),
        )
        // Unreadable events are dropped before the cut. For example, with limit 5 and seven events
        // of which one fails to parse, the first five readable ones are returned.
        val events = result["events"].array
            .orEmpty()
            .mapNotNull(SpaceStreamEvent::of)
            .take(limit)
        check(ContractKind.POSTCONDITION, events.size <= limit) { "the event window is bounded" }
        return events
    }

    /** What each agent may do in [spaceId]. */
    suspend fun agentLevels(spaceId: String): SpaceAgentLevels {
        pre(isId(spaceId)) { "an existing Space" }
        val result = this.tools.call("chief_space_agents", ChiefJson.objectOf("spaceId" to spaceId))
        // The reply is parsed against the asked-for space id. The postcondition then requires that
        // same space id and agent names that stay unique when compared in lowercase.
        val levels = SpaceAgentLevels.of(result, spaceId)
        check(
            ContractKind.POSTCONDITION,
            levels.spaceId == spaceId && levels.agents.map { it.agent.lowercase() }.toSet().size == levels.agents.size,
        ) { "all configured agents are returned once" }
        return levels
    }

    /** Archives the [rootId] discussion of [spaceId], or brings it back when [archived] is false. */
    suspend fun archiveDiscussion(spaceId: String, rootId: String, archived: Boolean): SpaceDiscussion {
        // The same tool archives or restores, depending on the `archived` flag sent.
        pre(isId(spaceId) && isId(rootId)) { "a Space and root ids" }
        val result = this.tools.call(
            "chief_discussion_archive",
            ChiefJson.objectOf("spaceId" to spaceId, "rootId" to rootId, "archived" to archived),
        )
        // A returned discussion with another id is treated as unreadable, as is a missing one.
        // This makes the following postcondition hold whenever it is reached.
        return SpaceDiscussion.of(result["discussion"])
            ?.takeIf { it.id == rootId }
            ?.also { check(ContractKind.POSTCONDITION, it.id == rootId) { "the same discussion is returned" } }
            ?: throw ChiefError.unreadable("chief_discussion_archive")
    }

    /**
     * Switches [spaceId] to act as [orgIdOrName]; returns the org now in use and
     * the number of entries in the reply's `capsOut` list.
     */
    suspend fun changeAs(spaceId: String, orgIdOrName: String): SpaceAs {
        // `orgIdOrName` is sent under the `orgId` key whichever form it takes, once `OrgIds.valid`
        // accepts it.
        pre(isId(spaceId)) { "a Space id" }
        pre(OrgIds.valid(orgIdOrName)) { "an org to view through" }
        val result = this.tools.call(
            "chief_space_as",
            ChiefJson.objectOf("spaceId" to spaceId, "orgId" to orgIdOrName),
        )
        // The active org in `as` is required. `capsOut` is only counted, so a missing array counts
        // as 0, not as an error.
        val asOrg = RowOrg.of(result["as"]) ?: throw ChiefError.unreadable("chief_space_as")
        val capsOut = result["capsOut"].array.orEmpty().size
        return SpaceAs(asOrg, capsOut).also {
            check(ContractKind.POSTCONDITION, it.capsOut >= 0) { "the capability count is complete" }
        }
    }

    /** The held answers of [spaceId], one per answer id. */
    suspend fun heldAnswers(spaceId: String): List<HeldAnswer> {
        // A missing `answers` array gives an empty list. Unreadable answers are dropped, and
        // repeats keep the first answer per id.
        pre(isId(spaceId)) { "an existing Space" }
        val result = this.tools.call("chief_space_answer", ChiefJson.objectOf("spaceId" to spaceId))
        val answers = result["answers"].array
            .orEmpty()
            .mapNotNull(HeldAnswer::of)
            .distinctBy(HeldAnswer::id)
        check(
            ContractKind.POSTCONDITION,
            answers.map(HeldAnswer::id).toSet().size == answers.size,
        ) { "held answer ids are distinct" }
        return answers
    }

  /** Capabilities live right now across connectors, without duplicate ids. */
  public suspend fun liveCaps(): List<SpaceLiveCap> {
    // Unlike the other list readers here, a missing `caps` array is unreadable rather than empty,
    // while individual unreadable caps are still skipped.
    val value = tools.call("chief_list")
    val caps = value["caps"].array
      ?: throw ChiefError.unreadable("chief_list")
    // Duplicates are removed by `capId`, keeping the first occurrence in reply order.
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
    // `limit` may be 1 to 1000, a wider window than `activity` allows.
    pre(isId(spaceId)) { "Spaces id: ${spaceId}" }
    pre(limit in 1..1000) { "1..1000 lines" }
    val value = tools.call(
      "chief_space_log",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "limit" to limit,
      ),
    )
    // A missing `log` array throws. Lines that `SpaceLogLine.of` cannot read are dropped, so the
    // result may be shorter than the array.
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
    // The title is checked after trimming. For example, "  Plans  " is sent as "Plans", and a
    // title of only spaces fails the precondition.
    pre(SpacesApi.isId(spaceId) && SpacesApi.isId(rootId)) { "Spaces id: ${spaceId} ${rootId}" }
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
    // The reply must name the same root. Another id, or a missing discussion, is unreadable.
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
    // Always asks only for waiting requests. The caller cannot choose another state.
    pre(isId(spaceId)) { "Spaces id: ${spaceId}" }
    val value = tools.call(
      "chief_space_request_list",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "state" to "waiting",
      ),
    )
    // A missing `requests` array gives an empty list, not an error.
    val array = value["requests"].array
      ?: emptyList()
    val parsed = array.mapNotNull(SpaceRequest::of)
    // Requests that name another space are dropped client-side before de-duplication by id, which
    // keeps the first.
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
    // A held change may not use the level "here". Other levels may be held or applied directly.
    pre(isId(change.spaceId)) { "Spaces id: ${change.spaceId}" }
    pre(!hold || change.level != "here") { "a hold never sets here" }
    // Each sandbox limit is sent only when a sandbox is given, together with `mode` "sandboxed".
    // Without one, those fields and the mode are all null.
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
    // Either the held token or the applied level is returned, never both. When `hold` is false, or
    // the token does not undo `chief_space_agent_set`, the reply is parsed as an applied
    // `SpaceLevelSet`.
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
    // `askFirst` is passed through as given, null included.
    pre(isId(spaceId)) { "Spaces id: ${spaceId}" }
    val value = tools.call(
      "chief_space_share",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "askFirst" to askFirst,
      ),
    )
    // The parsed link must report itself live, per the postcondition below.
    val link = SpaceShareLink.of(value, true)
    check(
      ContractKind.POSTCONDITION,
      link.live,
    ) { "the link is live" }
    return link
  }

  /** One space in full. */
  public suspend fun space(spaceId: String): SpaceDetail {
    // The reply's space id must equal the one asked for. A detail for another space is unreadable.
    pre(isId(spaceId)) { "Spaces id: ${spaceId}" }
    val value = tools.call(
      "chief_space_show",
      ChiefJson.objectOf("spaceId" to spaceId),
    )
    val parsed = SpaceDetail.of(value)
    if (parsed.id != spaceId) throw ChiefError.unreadable("chief_space_show")
    check(
      ContractKind.POSTCONDITION,
      parsed.id == spaceId,
    ) { "the detail is the asked-for space" }
    return parsed
  }

    /** Starts a discussion in a space, optionally with a first line. */
    suspend fun startDiscussion(spaceId: String, title: String, text: String?, clientMessageKey: String): SpaceDiscussion {
        // `spaceId` goes through `isId`, while the title and message key are bounded separately at
        // 200 characters each.
        pre(isId(spaceId)) { "a space is named by its id" }
        val cleanTitle = title.trim()
        pre(cleanTitle.isNotEmpty() && cleanTitle.length <= 200) { "a discussion has a name of up to 200 characters" }
        pre(clientMessageKey.isNotEmpty() && clientMessageKey.length <= 200) { "a client message key" }
        // Text is trimmed, and a blank result becomes null. For example, "  " sends no first line,
        // while " hi " sends "hi".
        val cleanText = text?.trim().orEmpty().ifEmpty { null }
        val response = tools.call(
            "chief_discussion_create",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "title" to cleanTitle,
                "text" to cleanText,
                "clientMessageKey" to clientMessageKey,
            ),
        )
        // Any readable discussion is accepted here. The id is not compared with anything, since
        // the discussion is new.
        val discussion = SpaceDiscussion.of(response["discussion"])
            ?: throw ChiefError.unreadable("chief_discussion_create")
        check(
            ContractKind.POSTCONDITION,
            discussion.id.isNotEmpty(),
        ) { "the discussion started" }
        return discussion
    }

    /** The tag chips on offer, each tag once, in the order the server lists them. */
    suspend fun tagChips(): List<SpaceTagChip> {
        // A missing `tags` array gives an empty list. Repeats by id keep the first chip, so server
        // order is kept.
        val response = tools.call("chief_space_tag_list")
        val chips = response["tags"].array.orEmpty().mapNotNull(SpaceTagChip::of)
        val listed = chips.distinctBy { it.id }
        check(
            ContractKind.POSTCONDITION,
            listed.map { it.id }.toSet().size == listed.size,
        ) { "each tag once" }
        return listed
    }

    /** A source preview of a project in a space. */
    suspend fun projectSource(spaceId: String, projectId: String, tree: String, path: String): SpaceProjectSourcePage? =
        SpaceProjectSourcePage.of(
            projectRead("chief_space_source", spaceId, projectId, path, tree),
            handle = tree,
        )

    /** A present version must be a UUID; a missing or null one is accepted. */
    fun checkedProjectVersion(value: JsonElement?) {
        // An absent field and an explicit JSON null are both accepted. Any other value, including
        // a non-string, must match the 8-4-4-4-12 hex UUID shape.
        if (value != null && !value.isNull) {
            val pattern = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
            if (!pattern.matches(value.string.orEmpty())) {
                throw ChiefError.unreadable("shared source version")
            }
        }
    }

    /**
     * Hands one of a Space's pages that have no screen here to the browser and returns the URL to open.
     */
    suspend fun pageHandoff(path: String): String {
        // The allowed paths are the fixed pages under `/spaces/<26-char id>/`. These are
        // `projects` with anything after it, `board?item=<36 hex-or-hyphen>` with an optional
        // `&move=1`, `guests/<id>/account`, `memory/<id>`, and `guest-preview`, plus
        // `/chat/<36>/notifications`. For example, `/spaces/<id>/settings` fails.
        pre(
            Regex("^/spaces/[0-9A-HJKMNP-TV-Z]{26}/(?:projects(?:/.*)?|board\\?item=[0-9a-fA-F-]{36}(?:&move=1)?|guests/[0-9A-HJKMNP-TV-Z]{26}/account|memory/[0-9A-HJKMNP-TV-Z]{26}|guest-preview)$|^/chat/[0-9a-fA-F-]{36}/notifications$")
                .matches(path)
        ) { "one of a Space's pages that have no screen here" }
        // The handoff itself goes through `AccountApi`, and only the returned URL is passed back.
        return AccountApi(tools).handoff(HandoffTarget.BROWSER, path).url
    }

    /** The discussions in a space, each once. */
    suspend fun discussions(spaceId: String): SpaceDiscussions {
        pre(isId(spaceId)) { "a space is named by its id" }
        val response = tools.call("chief_discussion_list", ChiefJson.objectOf("spaceId" to spaceId))
        // Parsing gets the asked-for space id, and the result must list each discussion id once.
        val discussions = SpaceDiscussions.of(response, spaceId)
        post(discussions.discussions.map { it.id }.toSet().size == discussions.discussions.size) { "each discussion once" }
        return discussions
    }

    /** The people in a space. */
    suspend fun people(spaceId: String, access: Boolean = false, sessions: Boolean = false): SpacePeople {
        pre(isId(spaceId)) { "a space is named by its id" }
        // `access` is always sent as a boolean, while `sessions` is sent as true or null.
        val response = tools.call(
            "chief_space_people",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "access" to access,
                "sessions" to sessions.takeIf { it },
            ),
        )
        val people = SpacePeople.of(response, spaceId)
        post(people.people.map { it.id }.toSet().size == people.people.size) { "each person once" }
        return people
    }

    /** Pauses the agents of a space. */
    suspend fun pauseAgents(spaceId: String): SpaceAgentsPause = setAgentsPaused(spaceId, paused = true)

    /** Resumes the agents of a space. */
    suspend fun resumeAgents(spaceId: String): SpaceAgentsPause = setAgentsPaused(spaceId, paused = false)

    suspend fun setAgentsPaused(spaceId: String, paused: Boolean): SpaceAgentsPause {
        pre(isId(spaceId)) { "a space is named by its id" }
        // Pause and resume are two different tools. The chosen name is also used in the unreadable
        // error.
        val tool = if (paused) "chief_space_pause" else "chief_space_resume"
        // The reply must parse for this space and report exactly the paused state that was asked
        // for. Otherwise the call counts as unreadable.
        val response = tools.call(tool, ChiefJson.objectOf("spaceId" to spaceId))
        // An answer that does not report the asked state counts as unreadable.
        val outcome = SpaceAgentsPause.of(response, spaceId)?.takeIf { it.paused == paused }
            ?: throw ChiefError.unreadable(tool)
        post(outcome.paused == paused && outcome.spaceId == spaceId) { "the space's agents are as asked" }
        return outcome
    }

    /** Asks the same question in a space. */
    suspend fun askSame(subject: String, spaceId: String): AccessAskSame {
        pre(isId(spaceId)) { "a space is named by its id" }
        // Only the space id is checked here. `subject` goes to `ChiefAccessApi` unchecked.
        return ChiefAccessApi(tools).askSame(subject, spaceId)
    }

    suspend fun decideRequest(
        approvalId: String, decision: SpaceDecision, capId: String? = null,
    ): String {
        pre(isId(approvalId)) { "a request is named by its approvalId" }
        // A cap id may go with an allow only. A deny with a cap fails the precondition.
        pre(capId == null || decision == SpaceDecision.ALLOW) {
            "a cap answers a request only when it is allowed"
        }
        return decide(approvalId, "space_request", decision, capId)
    }

    suspend fun decideOffer(
        approvalId: String, decision: SpaceDecision, reason: String? = null,
    ): String {
        pre(isId(approvalId)) { "an offer is named by its id" }
        // A reason is allowed only with a deny, and must then be non-blank and at most 500
        // characters. An allow with any reason fails.
        pre(reason == null || (decision == SpaceDecision.DENY && reason.isNotBlank() && reason.length <= 500)) {
            "a reason only for a decline, in at most 500 characters"
        }
        return decide(approvalId, "space_cap", decision, null, reason)
    }

    suspend fun decideProposal(
        approvalId: String, decision: SpaceDecision, reason: String? = null,
    ): String {
        pre(isId(approvalId)) { "a proposal is named by its id" }
        pre(reason == null || (decision == SpaceDecision.DENY && reason.isNotBlank() && reason.length <= 500)) {
            "a reason only for a decline, in at most 500 characters"
        }
        return decide(approvalId, "space_proposal", decision, null, reason)
    }

    suspend fun decideMemoryAsk(approvalId: String, release: Boolean): String {
        // Memory ask ids have a tighter 40-character limit on top of `isId`.
        pre(isId(approvalId) && approvalId.length <= 40) { "an ask is named by its id" }
        return decide(
            approvalId, "space_memory",
            if (release) SpaceDecision.ALLOW else SpaceDecision.DENY,
            null,
        )
    }

    /**
     * Allows a request or memory ask with `hold` set, so the server may return a held token that
     * `undoHeld` can later reverse.
     */
    suspend fun allowHeld(approvalId: String, kind: String, capId: String? = null): HeldAllow? {
        pre(isId(approvalId) && approvalId.length <= 40) { "a decision is named by its id" }
        pre(kind == "space_request" || kind == "space_memory") { "a space's held kinds" }
        pre(capId == null || kind == "space_request") { "a cap answers only a request" }
        val args = ChiefJson.objectOf(
            "approvalId" to approvalId,
            "kind" to kind,
            "decision" to SpaceDecision.ALLOW.raw,
            "capId" to capId,
            "hold" to true,
        )
        val out = tools.call("chief_approval_decide", args)
        val held = HeldAllow.of(out)
        // A missing held token is accepted only when the reply still has a `status` text. In that
        // case null is returned. A reply with neither is unreadable.
        if (held == null && out.get("status")?.let { ChatJson.text(it) } == null) {
            throw ChiefError.unreadable("chief_approval_decide")
        }
        return held
    }

    suspend fun undoHeld(held: HeldAllow) {
        held.undo(tools)
    }

    /**
     * Common path for the decide methods. It sends the decision's raw value and a trimmed note,
     * and returns the server's `status` text.
     */
    suspend fun decide(
        approvalId: String, kind: String, decision: SpaceDecision,
        capId: String?, reason: String? = null,
    ): String {
        // `kind` must be one of the four space approval kinds.
        pre(kind == "space_request" || kind == "space_cap"
            || kind == "space_proposal" || kind == "space_memory") { "one of a space's kinds" }
        val args = ChiefJson.objectOf(
            "approvalId" to approvalId,
            "kind" to kind,
            "decision" to decision.raw,
            "capId" to capId,
            "note" to reason?.trim(),
        )
        // A reply without a readable `status` is unreadable, so callers always get a non-null
        // string back.
        val out = tools.call("chief_approval_decide", args)
        return out.get("status")?.let { ChatJson.text(it) }
            ?: throw ChiefError.unreadable("chief_approval_decide")
    }

    suspend fun invite(spaceId: String, email: String, clientRequestKey: String): JsonElement {
        pre(isId(spaceId)) { "a space is named by its id" }
        // Length 3 to 254 is checked on the trimmed email, and the trimmed value is what gets
        // sent.
        pre(email.trim().let { it.length in 3..254 }) { "an email" }
        // The request key is limited to 1 to 200 letters, digits, hyphens and underscores.
        pre(clientRequestKey.matches(Regex("^[A-Za-z0-9_-]{1,200}$"))) {
            "a request key of letters, digits, - and _"
        }
        return tools.call(
            "chief_space_invite",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "email" to email.trim(),
                "clientRequestKey" to clientRequestKey,
            ),
        )
    }

    suspend fun inviteKnown(spaceId: String, userId: String, clientRequestKey: String): Boolean {
        pre(isId(spaceId)) { "a space is named by its id" }
        pre(userId.isNotEmpty() && userId.length <= 200) {
            "someone the person knows, by their user id"
        }
        pre(clientRequestKey.matches(Regex("^[A-Za-z0-9_-]{1,200}$"))) {
            "a request key of letters, digits, - and _"
        }
        val out = tools.call(
            "chief_space_invite",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "userId" to userId,
                "clientRequestKey" to clientRequestKey,
            ),
        )
        // Anything but an explicit true under `added`, including a missing field, yields false.
        return out.get("added").bool == true
    }

    suspend fun leaveChiefOut(spaceId: String): JsonElement {
        pre(isId(spaceId)) { "a space is named by its id" }
        // Removes the agent named "chief" from the space's conversation and returns the raw reply.
        return tools.call(
            "chief_conversation_agent_remove",
            ChiefJson.objectOf("spaceId" to spaceId, "agent" to "chief"),
        )
    }

    /**
     * Prefers the server's candidate list. Only an `UNKNOWN_TOOL` error leads to the contacts
     * fallback, and every other error is rethrown.
     */
    @Throws(ChiefError::class)
    suspend fun inviteCandidates(spaceId: String): List<Contact> {
        pre(isId(spaceId)) { "a space is named by its id" }
        try {
            val out = tools.call(
                "chief_space_invite_candidates",
                ChiefJson.objectOf("spaceId" to spaceId),
            )
            // Within the try, a missing `people` array throws an unreadable `ChiefError`. That
            // error is then caught below and rethrown, because its code is not `UNKNOWN_TOOL`.
            val arr = out.get("people").array
                ?: throw ChiefError.unreadable("chief_space_invite_candidates")
            val seen = HashSet<String>()
            // `seen.add` returns false for an id already kept, so repeats keep the first contact
            // per id.
            return arr.mapNotNull { Contact.of(it) }.filter { seen.add(it.id) }
        } catch (e: ChiefError) {
            if (e.code != ChiefError.Code.UNKNOWN_TOOL) throw e
        }
        // The fallback calls a second tool and drops hidden contacts, without removing duplicates.
        val contacts = ContactList.of(tools.call("chief_contacts")).contacts
        // Without the candidates tool, fall back to the contacts that aren't hidden.
        return contacts.filterNot { it.hidden }
    }

    suspend fun cancelInvite(inviteId: String): Boolean {
        pre(isId(inviteId)) { "an invitation is named by its id" }
        val out = tools.call(
            "chief_invite_cancel",
            ChiefJson.objectOf("inviteId" to inviteId),
        )
        // A missing or non-boolean `cancelled` counts as true. Only an explicit false returns
        // false.
        return out.get("cancelled").bool ?: true
    }

    suspend fun setMember(
        spaceId: String, userId: String, role: String?, remove: Boolean = false,
    ): JsonElement {
        pre(isId(spaceId)) { "a space is named by its id" }
        pre(userId.isNotEmpty() && userId.length <= 200) { "someone, by their user id" }
        // Exactly one of a role or removal is required. For example, `role = "admin", remove =
        // false` passes, while `role = null, remove = false` and `role = "member", remove = true`
        // both fail.
        pre(remove != (role != null)) { "a role, or taking them out" }
        pre(role == null || role == "admin" || role == "member") { "admin or member" }
        // `remove` is sent as true or null, never false.
        return tools.call(
            "chief_space_member_set",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "userId" to userId,
                "role" to role,
                "remove" to if (remove) true else null,
            ),
        )
    }

    /** Join a space from its link. */
    suspend fun join(link: String): SpaceJoined {
        // The link is trimmed before the 1 to 2000 character check and before it is sent.
        val token = link.trim()
        pre(token.isNotEmpty() && token.length <= 2_000) { joinLinkMessage() }
        val body =
            tools.call(
                "chief_space_join",
                ChiefJson.objectOf("link" to token),
            )
        // Both `status` and `spaceId` texts are required. Either one missing makes the reply
        // unreadable.
        val status =
            ChatJson.text(get(body, "status")) ?: throw ChiefError.unreadable("chief_space_join")
        val spaceId =
            ChatJson.text(get(body, "spaceId")) ?: throw ChiefError.unreadable("chief_space_join")
        return SpaceJoined(status = status, spaceId = spaceId)
    }

    private fun joinLinkMessage(): String {
        return "a space's link"
    }

    private fun acceptJoinTokenMessage(): String {
        return "a join link's cbj_ token"
    }

    private fun acceptJoinDoneMessage(): String {
        return "the space joined"
    }

    private fun memoryAskIdsMessage(): String {
        return "a space and an ask, by id"
    }

    private fun memoryAskAnswerMessage(): String {
        return "the ask asked for, of its space"
    }

    /** One of a space's held memory asks, by id. */
    suspend fun memoryAsk(
        spaceId: String,
        requestId: String,
    ): SpaceMemoryAsk {
        // Both ids go through `isId`, and the ask id is also capped at 40 characters.
        pre(isId(spaceId) &&
            isId(requestId) &&
            requestId.length <= 40) { memoryAskIdsMessage() }
        val body =
            tools.call(
                "chief_space_memory_ask_show",
                ChiefJson.objectOf("spaceId" to spaceId, "requestId" to requestId),
            )
        // The parsed ask must match both the requested id and the requested space. An ask for
        // another space is rejected even when its id matches.
        val ask =
            SpaceMemoryAsk.of(body) ?: throw ChiefError.unreadable("chief_space_memory_ask_show")
        // An ask other than the one asked for, or of another space, is unreadable.
        if (ask.id != requestId || ask.spaceId != spaceId) {
            throw ChiefError.unreadable("chief_space_memory_ask_show")
        }
        post(ask.id == requestId && ask.spaceId == spaceId) { memoryAskAnswerMessage() }
        return ask
    }

    private fun oneSpaceMessage(): String {
        return "a space is named by its id"
    }

    /** The memory of a space. */
    suspend fun memory(spaceId: String): SpaceMemory? {
        pre(isId(spaceId)) { oneSpaceMessage() }
        val body =
            tools.call(
                "chief_space_memory_show",
                ChiefJson.objectOf("spaceId" to spaceId),
            )
        // Returns whatever `SpaceMemory.of` gives, which may be null, with no unreadable error.
        return SpaceMemory.of(body)
    }

    /**
     * Keep a space's memory, or remove it (`on = false`). Returns the memory read
     * back from the answer.
     */
    suspend fun setMemory(
        spaceId: String,
        on: Boolean,
    ): SpaceMemory? {
        // Keeping memory sends no `remove` field value (null). Turning it off sends `remove` true.
        pre(isId(spaceId)) { oneSpaceMessage() }
        val body =
            tools.call(
                "chief_space_memory_set",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "remove" to if (on) null else true,
                ),
            )
        return SpaceMemory.of(body)
    }

    private fun capInSpaceMessage(): String {
        return "a cap in a space"
    }

    /** Set whether one cap in a space is callable, and read back what was revoked. */
    suspend fun setCallable(
        capId: String,
        spaceId: String,
        callable: Boolean,
    ): List<String> {
        // The cap and the space ids both go through `isId`.
        pre(isId(spaceId) && isId(capId)) { capInSpaceMessage() }
        val body =
            tools.call(
                "chief_space_cap_update",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "capId" to capId,
                    "callable" to callable,
                ),
            )
        // A revoked entry is plain text, or an object named by its title or capId.
        return (get(body, "revoked").array ?: emptyList()).mapNotNull { entry ->
            ChatJson.text(entry) ?: ChatJson.text(get(entry, "title")) ?: ChatJson.text(get(entry, "capId"))
        }
    }

    /** Switch guests on or off for one cap in a space. Returns whether they are on. */
    suspend fun setGuests(
        capId: String,
        spaceId: String,
        guests: Boolean,
    ): Boolean {
        pre(isId(spaceId) && isId(capId)) { capInSpaceMessage() }
        val body =
            tools.call(
                "chief_space_cap_update",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "capId" to capId,
                    "guests" to guests,
                ),
            )
        // Reads `spaceCap.guests` from the reply. When it is missing, the requested value is
        // returned instead.
        return get(get(body, "spaceCap"), "guests").bool ?: guests
    }

    suspend fun shareLink(spaceId: String): SpaceShareLink? {
        pre(isId(spaceId)) { shareSpaceMessage() }
        val body =
            tools.call(
                "chief_space_share_show",
                ChiefJson.objectOf("spaceId" to spaceId),
            )
        // This single-argument parse may give null, unlike `share`, which always parses and then
        // requires a live link.
        return SpaceShareLink.of(body)
    }

    private fun shareSpaceMessage(): String {
        return "a space is named by its id"
    }

    private fun shareLinkMessage(): String {
        return "the link, live"
    }

    /**
     * Revokes the share link and returns the raw reply unparsed.
     */
    suspend fun stopShare(spaceId: String): JsonElement {
        pre(isId(spaceId)) { shareSpaceMessage() }
        val body =
            tools.call(
                "chief_space_share_revoke",
                ChiefJson.objectOf("spaceId" to spaceId),
            )
        return body
    }

    suspend fun decideShare(
        requestId: String,
        spaceId: String,
        admit: Boolean,
    ): JsonElement {
        // `requestId` is only bounded in length (1 to 200), not checked with `isId`.
        pre(isId(spaceId) &&
            requestId.isNotEmpty() &&
            requestId.length <= 200) { "someone at a space's link" }
        val body =
            tools.call(
                "chief_space_share_decide",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "requestId" to requestId,
                    "admit" to admit,
                ),
            )
        return body
    }

    private fun heldAnswersSpaceMessage(): String {
        return "a space is named by its id"
    }

    private fun heldAnswersOnceMessage(): String {
        return "each answer once"
    }

    private fun decideAnswerSpaceMessage(): String {
        return "an answer in a space"
    }

    /**
     * Send a held answer, with the given text when there is any, or send nothing.
     * The text goes only when sending.
     */
    suspend fun decideAnswer(
        answerId: String,
        spaceId: String,
        send: Boolean,
        text: String?,
        sharedOnly: Boolean,
    ): JsonElement {
        pre(isId(spaceId) &&
            answerId.isNotEmpty() &&
            answerId.length <= 200) { decideAnswerSpaceMessage() }
        // When text is given it must be 1 to 10,000 characters. A null text passes.
        pre(text?.length?.let { it in 1..10_000 } ?: true) { decideAnswerWordsMessage() }
        // Text is sent only when `send` is true, so the text of an unsent answer is dropped.
        // `sharedOnly` goes as true or null.
        val body =
            tools.call(
                "chief_space_answer",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "answerId" to answerId,
                    "send" to send,
                    "text" to if (send) text else null,
                    "sharedOnly" to if (sharedOnly) true else null,
                ),
            )
        return body
    }

    private fun decideAnswerWordsMessage(): String {
        return "words, when there are any"
    }

    private fun tagChipsOnceMessage(): String {
        return "each chip once"
    }

    /**
     * Answer an invitation by its id. Accepting replies with the Space's id;
     * declining replies with null.
     */
    suspend fun answerInvitation(inviteId: String, accept: Boolean): String? {
        pre(isId(inviteId)) { "an invitation is named by its id" }
        val reply = tools.call("chief_invite_answer", ChiefJson.objectOf("inviteId" to inviteId, "accept" to accept))
        // A decline returns null without reading the reply. An accept needs `space.id` text, or
        // the reply is unreadable.
        return if (!accept) null
        else ChatJson.text(reply["space"]["id"]) ?: throw ChiefError.unreadable("chief_invite_answer")
    }

    /**
     * Bring a cap into a space. Both are ids, never names.
     */
    suspend fun bring(spaceId: String, capId: String): SpaceBrought {
        pre(isId(spaceId) && isId(capId)) { "a space and a cap, by their ids" }
        val reply = tools.call(
            "chief_space_add",
            ChiefJson.objectOf("spaceId" to spaceId, "capId" to capId),
        )
        // `added` is true only for an explicit true. `guestsNeedPerson` is set by the presence of
        // any text, not by its value.
        return SpaceBrought(
            added = reply["added"].bool == true,
            // Any text under `guestsNeedPerson` counts as set.
            guestsNeedPerson = ChatJson.text(reply["guestsNeedPerson"]) != null,
        )
    }

    /**
     * Remove one cap from a space.
     */
    suspend fun remove(spaceId: String, capId: String): JsonElement {
        pre(isId(spaceId) && isId(capId)) { "a space and a cap, by their ids" }
        // Returns the raw reply, with no parsing.
        return tools.call("chief_space_remove", ChiefJson.objectOf("spaceId" to spaceId, "capId" to capId))
    }

    /**
     * What can be added to a space.
     */
    @Throws(ChiefError::class)
    suspend fun addable(spaceId: String): SpaceAddable {
        pre(isId(spaceId)) { "a space by its id" }
        // A reply that `SpaceAddable.of` cannot read is unreadable.
        return tools.call("chief_space_addable", ChiefJson.objectOf("spaceId" to spaceId))
            .let(SpaceAddable.Companion::of) ?: throw ChiefError.unreadable("chief_space_addable")
    }

    /**
     * Create a Space.
     */
    suspend fun create(
        name: String,
        about: String?,
        clientRequestKey: String,
        preset: String? = null,
        draft: String? = null,
        draftVersion: Int? = null,
        org: String? = null,
    ): SpaceMade {
        // The org, when given, must pass `OrgIds.valid`.
        pre(org == null || OrgIds.valid(org)) { "an org by its id" }
        val aName = name.trim()
        // The name is checked after trimming, but `about` is bounded before trimming. For example,
        // 1,001 characters of mostly spaces fails even though less would be sent.
        pre(aName.isNotEmpty() && aName.length <= 80) { "a space has a name of up to 80 characters" }
        pre(about == null || about.length <= 1_000) { "what it is for, in at most 1,000 characters" }
        pre(Regex("^[A-Za-z0-9_-]{1,200}$").matches(clientRequestKey)) { "a request key of letters, digits, - and _" }
        // A preset and a draft are never both given.
        pre(preset == null || draft == null) { "a preset or a draft, never both" }
        // A blank or missing `about` is sent as null.
        val aAbout = about?.trim().orEmpty()
        val reply = tools.call(
            "chief_space_create",
            ChiefJson.objectOf(
                "name" to aName,
                "about" to aAbout.ifEmpty { null },
                "clientRequestKey" to clientRequestKey,
                "preset" to preset,
                "draft" to draft,
                "draftVersion" to draftVersion,
                "org" to org,
            ),
        )
        // The new space id must be text that also passes `isId`, or the create counts as
        // unreadable.
        val spaceId = ChatJson.text(reply["space"]["id"])
            ?.takeIf(Companion::isId) ?: throw ChiefError.unreadable("chief_space_create")
        // The words are read only when security was not applied and the space was already made.
        val security = reply["security"]
        // Words are read only for this one combination. For example, `applied` false with
        // `alreadyMade` true reads `notAllWords`, while `applied` missing or `alreadyMade` false
        // leaves the value null.
        val word = if (security["applied"].bool == false &&
            security["alreadyMade"].bool == true
        ) SecurityApplied.of(security).notAllWords else null
        // The org is parsed from the reply and may be null if `RowOrg.of` cannot read it.
        return SpaceMade(spaceId, word, RowOrg.of(reply["org"]))
    }

    /**
     * A space's guests.
     */
    val guests: SpaceGuestsApi
        get() = SpaceGuestsApi(tools)

    /**
     * Like the other sub-API getters, this builds a new wrapper on each read.
     */
    val security: SpaceSecurityApi
        get() = SpaceSecurityApi(tools)

    /**
     * The org, as the account page reads it.
     */
    suspend fun org() = AccountPageApi(tools).org()

    /** Name a space's discussion by its root; replies with the named discussion. */
    suspend fun nameThread(spaceId: String, rootId: String, title: String): SpaceDiscussion {
        // Here the root must be a UUID, which is stricter than the `isId` check in
        // `renameDiscussion`. The title is checked but not trimmed.
        pre(isId(spaceId) && ChatApi.isUuid(rootId) && title.isNotBlank() && title.length <= 200) {
            "a Space, root and title"
        }
        val reply = tools.call("chief_discussion_name", ChiefJson.objectOf(
            "spaceId" to spaceId, "rootId" to rootId, "title" to title))
        // The reply must name the same root, or it is unreadable.
        return SpaceDiscussion.of(reply["discussion"])?.takeIf { it.id == rootId }
            ?: throw ChiefError.unreadable("named thread")
    }

    suspend fun pinDiscussion(spaceId: String, rootId: String, pinned: Boolean) {
        pre(isId(spaceId) && ChatApi.isUuid(rootId)) { "a Space and exact discussion" }
        val reply = tools.call("chief_discussion_pin", ChiefJson.objectOf(
            "spaceId" to spaceId, "rootId" to rootId, "pinned" to pinned))
        // Success means the returned discussion has the same id and the asked pinned state. The
        // discussion itself is not returned.
        SpaceDiscussion.of(reply["discussion"])?.takeIf { it.id == rootId && it.pinned == pinned }
            ?: throw ChiefError.unreadable("discussion pin")
    }

    /**
     * Add an agent to a space, or remove one. The person's Chief is named "chief";
     * someone else's agent, given with its owner, is only removed.
     */
    suspend fun changeAgent(spaceId: String, agent: String, joining: Boolean, person: String?) {
        // The agent is either the literal "chief" or a UUID.
        pre(isId(spaceId) && (agent == "chief" || ChatApi.isUuid(agent))) {
            "a space and one unchanged participant identity"
        }
        // An owner may be given only when removing a UUID-named agent, and that owner must pass
        // `isId`.
        pre(person == null || !joining && agent != "chief" && isId(person)) {
            "someone else's agent is only removed, by its id, never their Chief"
        }
        // The tool is picked by `joining`, and `owner` is sent as given, null included.
        tools.call(
            if (joining) "chief_conversation_agent_add" else "chief_conversation_agent_remove",
            ChiefJson.objectOf("spaceId" to spaceId, "agent" to agent, "owner" to person),
        )
    }

  /** The spaces an agent is in, by the agent's id or "chief", narrowed to the given space ids. */
  suspend fun agentSpaces(agentId: String, spaceIds: List<String>) = run {
    // Each id in `spaceIds` must pass `isId`.
    pre(agentId == "chief" || ChatApi.isUuid(agentId)) { "an agent by its id, or chief" }
    pre(spaceIds.all { isId(it) }) { "spaces by id" }
    // Narrowing happens on this side after fetching all of the agent's spaces. An empty `spaceIds`
    // therefore always gives an empty list.
    AgentsPlaceApi(tools).spaces(agentId).filter { it.spaceId in spaceIds }
  }

  suspend fun setAsksForMe(spaceId: String, agentId: String, on: Boolean) = run {
    // The agent must be a UUID here; "chief" is not accepted.
    pre(isId(spaceId) && ChatApi.isUuid(agentId)) { "a space, and an agent of theirs by its id" }
    AgentsPlaceApi(tools).asksForMe(spaceId, agentId, on)
  }

  suspend fun setAgentPaused(spaceId: String, agentId: String, paused: Boolean) = run {
    pre(isId(spaceId) && ChatApi.isUuid(agentId)) { "a space, and an agent of theirs by its id" }
    AgentsPlaceApi(tools).agentPaused(spaceId, agentId, paused)
  }

  /** Name a session by its context's id; the name is trimmed and must fit on one line of at most 80 characters. */
  suspend fun nameSession(contextId: String, name: String): JsonElement {
    // The context id is validated as a UUID, then sent in lowercase.
    pre(ChatApi.isUuid(contextId)) { "a session by its context's id" }
    val trimmed = name.trim()
    // Throws an `INVALID_INPUT` `ChiefError` with a user-facing message instead of failing a
    // precondition. Control characters such as a newline or tab are rejected, as are empty names
    // and names over 80 characters.
    if (trimmed.isEmpty() || trimmed.length > 80 || trimmed.any { it.isISOControl() }) {
      throw ChiefError(ChiefError.Code.INVALID_INPUT, "Say what you call it, on one line, in 80 characters or fewer.")
    }
    return tools.call(
      "chief_collaboration_name",
      ChiefJson.objectOf("contextId" to contextId.lowercase(), "name" to trimmed)
    )
  }

  /** Set an agent's system level; how long it lasts is only given for "full". */
  suspend fun setSystemLevel(level: SpaceSystemLevel, word: String, until: String?): Unit {
    // `word` must be one of `SpaceSystemLevel.LEVELS`. `until` may be given only with "full", and
    // then only as "week" or "off".
    pre(word in SpaceSystemLevel.LEVELS && (until == null || word == "full" && until in setOf("week", "off"))) { "a level, and how long only for Full computer" }
    // Sends a single agent entry under the level's key, marked as joined.
    val res = tools.call(
      "chief_agent_system_set",
      ChiefJson.objectOf(
        "keyId" to level.keyId,
        "agents" to listOf(
          ChiefJson.objectOf(
            "name" to level.name,
            "joined" to true,
            "level" to word,
            "until" to until
          )
        )
      )
    )
    // Success is judged only by the reply holding a `key` object.
    if (get(res, "key").obj == null) throw ChiefError.unreadable("chief_agent_system_set")
  }

  /** Leave a space, or close it. Returns the server's status, or "closed" / "left" when it gives none. */
  suspend fun leave(spaceId: String, close: Boolean): String {
    pre(isId(spaceId)) { "a space is named by its id" }
    val res = tools.call(
      "chief_space_leave",
      ChiefJson.objectOf("spaceId" to spaceId, "close" to if (close) true else null)
    )
    // When the reply has no `status` text, the result is derived from `close`.
    return ChatJson.text(get(res, "status")) ?: if (close) "closed" else "left"
  }

  /** Change a space's name, what it is for, its tags, or whether it is a shelf. */
  suspend fun update(
    spaceId: String,
    about: String?,
    tags: List<String>?,
    shelf: Boolean? = null,
    name: String? = null
  ): JsonElement {
    pre(isId(spaceId)) { "a space is named by its id" }
    // At least one field must be given, and fields left null are sent as null.
    pre(name != null || about != null || tags != null || shelf != null) { "its name, what it is for, its tags, or whether it's a shelf" }
    pre(name == null || name.isNotBlank() && name.length <= 80) { "a name of up to 80 characters" }
    pre(about == null || about.length <= 1000) { "what it is for, in at most 1,000 characters" }
    // At most 20 tags, each 1 to 40 characters. Tags are not trimmed or de-duplicated.
    pre(tags == null || tags.size <= 20 && tags.all { it.length > 0 && it.length <= 40 }) { "at most 20 tags of up to 40 characters" }
    return tools.call(
      "chief_space_update",
      ChiefJson.objectOf("spaceId" to spaceId, "name" to name, "about" to about, "tags" to tags, "shelf" to shelf)
    )
  }

  /** Hang a tag on a space, or take it off. Returns whether anything changed. */
  suspend fun setTag(spaceId: String, tag: String, scope: SpaceTagScope, remove: Boolean = false): Boolean {
    pre(isId(spaceId)) { "a space is named by its id" }
    pre(tag.length > 0 && tag.length <= 40) { "a tag of 1 to 40 characters" }
    // The scope goes as its `wire` value, and `remove` as true or null.
    val res = tools.call(
      "chief_space_tag_set",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "tag" to tag,
        "scope" to scope.wire,
        "remove" to if (remove) true else null
      )
    )
    // Only an explicit true under `changed` returns true.
    return get(res, "changed").bool == true
  }

  /** Make a cap for a draft, from its version's id; without [ttlSeconds] it lasts until it is revoked. */
  suspend fun makeCap(versionId: String, label: String, ttlSeconds: Int?): SpaceCapMade {
    pre(isId(versionId)) { "a draft is named by its version's id" }
    // Only the upper bound is checked, so an empty label passes.
    pre(label.length <= 80) { "a label of at most 80 characters" }
    pre(ttlSeconds == null || ttlSeconds > 0) { "a cap lasts some seconds, or until it is revoked" }
    // Without a ttl, `forever` is sent as true and `ttlSeconds` as null. With one, `forever` is
    // null.
    val res = tools.call(
      "chief_make_cap",
      ChiefJson.objectOf(
        "versionId" to versionId,
        "label" to label,
        "ttlSeconds" to ttlSeconds,
        "forever" to if (ttlSeconds == null) true else null
      )
    )
    return SpaceCapMade.of(res) ?: throw ChiefError.unreadable("chief_make_cap")
  }

  /** Ask a session in a space's conversation by mentioning it: @name. */
  suspend fun askSession(spaceId: String, clientMessageKey: String, session: SpaceNamedSession, message: String): JsonElement {
    // The space id is used as the conversation id.
    pre(isId(spaceId) && clientMessageKey.length > 0 && clientMessageKey.length <= 200) { "a space's conversation and a client message key" }
    val text = message.trim()
    // The 9000-character bound applies to the trimmed message before the `@name ` prefix is added.
    pre(text.length > 0 && text.length <= 9000) { "words to ask" }
    // Sends both the visible `@name` text and a structured session mention carrying the session's
    // context id.
    return tools.call(
      "chief_message_send",
      ChiefJson.objectOf(
        "conversationId" to spaceId,
        "clientMessageKey" to clientMessageKey,
        "text" to "@${session.name} $text",
        "mentions" to listOf(
          mapOf(
            "kind" to "session",
            "contextId" to session.contextId
          )
        )
      )
    )
  }

  /** Start a conversation with someone on this server by their user id; without [withChief], Chief is left out of it. */
  suspend fun startConversation(
    userId: String,
    withChief: Boolean
  ): StartedConversation {
    // The user id must be 1 to 40 characters with no space character.
    pre(userId.length > 0 && userId.length <= 40 && " " !in userId) { "a person is named by their user id" }
    val res = tools.call(
      "chief_conversation_start",
      ChiefJson.objectOf("userId" to userId, "withChief" to if (withChief) null else false)
    )
    return StartedConversation.of(res)
  }

    companion object {
        /**
         * Accepts any id that is non-empty, at most 200 characters and free of the space
         * character. Letters, case and other whitespace are not checked.
         */
        fun isId(id: String) = id.isNotEmpty() &&
            id.length <= 200 &&
            !id.contains(" ")
    }
}
