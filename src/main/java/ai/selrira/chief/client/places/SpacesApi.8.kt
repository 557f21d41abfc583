package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

class SpacesApi internal constructor(private val tools: ToolClient) {
  /** The spaces an agent is in, by the agent's id or "chief", narrowed to the given space ids. */
  suspend fun agentSpaces(agentId: String, spaceIds: List<String>) = run {
    pre(agentId == "chief" || ChatApi.isUuid(agentId)) { "an agent by its id, or chief" }
    pre(spaceIds.all { isId(it) }) { "spaces by id" }
    AgentsPlaceApi(tools).spaces(agentId, spaceIds = spaceIds)
  }

  suspend fun setAsksForMe(spaceId: String, agentId: String, on: Boolean) = run {
    pre(isId(spaceId) && ChatApi.isUuid(agentId)) { "a space, and an agent of theirs by its id" }
    AgentsPlaceApi(tools).asksForMe(spaceId, agentId, on)
  }

  suspend fun setAgentPaused(spaceId: String, agentId: String, paused: Boolean) = run {
    pre(isId(spaceId) && ChatApi.isUuid(agentId)) { "a space, and an agent of theirs by its id" }
    AgentsPlaceApi(tools).agentPaused(spaceId, agentId, paused)
  }

  /** Name a session by its context's id; the name is trimmed and must fit on one line of at most 80 characters. */
  suspend fun nameSession(contextId: String, name: String): JsonElement {
    pre(ChatApi.isUuid(contextId)) { "a session by its context's id" }
    val trimmed = name.trim()
    // isISOControl covers newline and tab, which keeps the name on one line. For example, "  Plan
    // " becomes "Plan", while "a\nb" is refused with a message the user sees.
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
    // until may be set only with "full", and then only to "week" or "off". Any other level must
    // pass null.
    pre(word in SpaceSystemLevel.LEVELS && (until == null || word == "full" && until in setOf("week", "off"))) { "a level, and how long only for Full computer" }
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
    // A reply without a "key" object counts as unreadable, even though nothing is returned.
    if (get(res, "key").obj == null) throw ChiefError.unreadable("chief_agent_system_set")
  }

  /** Leave a space, or close it. Returns the server's status, or "closed" / "left" when it gives none. */
  suspend fun leave(spaceId: String, close: Boolean): String {
    pre(isId(spaceId)) { "a space is named by its id" }
    val res = tools.call(
      "chief_space_leave",
      ChiefJson.objectOf("spaceId" to spaceId, "close" to if (close) true else null)
    )
    // When the reply has no readable status, the result falls back to "closed" or "left" depending
    // on close.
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
    pre(name != null || about != null || tags != null || shelf != null) { "its name, what it is for, its tags, or whether it's a shelf" }
    // Unlike nameSession, the name is not trimmed, so surrounding spaces count toward the 80
    // characters.
    pre(name == null || name.isNotBlank() && name.length <= 80) { "a name of up to 80 characters" }
    pre(about == null || about.length <= 1000) { "what it is for, in at most 1,000 characters" }
    // An empty tag list passes. Any tag it holds must have 1 to 40 characters.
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
    val res = tools.call(
      "chief_space_tag_set",
      ChiefJson.objectOf(
        "spaceId" to spaceId,
        "tag" to tag,
        "scope" to scope.wire,
        "remove" to if (remove) true else null
      )
    )
    // A missing or non-boolean "changed" reads as false.
    return get(res, "changed").bool == true
  }

  /** Make a cap for a draft, from its version's id; without [ttlSeconds] it lasts until it is revoked. */
  suspend fun makeCap(versionId: String, label: String, ttlSeconds: Int?): SpaceCapMade {
    pre(isId(versionId)) { "a draft is named by its version's id" }
    pre(label.length <= 80) { "a label of at most 80 characters" }
    pre(ttlSeconds == null || ttlSeconds > 0) { "a cap lasts some seconds, or until it is revoked" }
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
    // The 9000-character limit applies to the trimmed message only; the "@name " prefix is added
    // afterwards, so the text sent is longer by the session name plus two characters.
    pre(isId(spaceId) && clientMessageKey.length > 0 && clientMessageKey.length <= 200) { "a space's conversation and a client message key" }
    val text = message.trim()
    pre(text.length > 0 && text.length <= 9000) { "words to ask" }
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
    // A user id allows at most 40 characters, which is stricter than isId.
    pre(userId.length > 0 && userId.length <= 40 && " " !in userId) { "a person is named by their user id" }
    val res = tools.call(
      "chief_conversation_start",
      ChiefJson.objectOf("userId" to userId, "withChief" to if (withChief) null else false)
    )
    return StartedConversation.of(res)
  }

  companion object {
    /** An id is 1 to 200 characters with no spaces. */
    fun isId(id: String): Boolean = id.length > 0 && id.length <= 200 && !id.contains(" ")
  }
}
