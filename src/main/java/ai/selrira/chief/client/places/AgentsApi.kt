/*
 * AgentsApi turns each Agents-shell read into a single named call on the tool client, sending a
 * JSON input and handing the reply to a parsing factory. Contract checks guard the inputs before
 * the call and the results after it. The class keeps no state of its own beyond the tool client,
 * so its methods can be called in any order.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/** All Agents-shell reads through the tool client. */
class AgentsApi(
  val tools: ToolClient,
) {
    /** Machines and devices from chief_machine_list, each device id listed once. */
    suspend fun machines(): List<Machine> {
        // Missing "machines" or "devices" arrays count as empty, and machines come before devices
        // in the result.
        val raw = tools.call("chief_machine_list")
        // The insertion-ordered set lets the first entry for each id win, case aside: "AB"
        // followed by "ab" keeps only "AB".
        val seen = linkedSetOf<String>()
        // seen.add returns false for an id it already holds, so filter drops later repeats; the
        // postcondition checks the result again.
        return ((raw["machines"]?.array ?: listOf()) + (raw["devices"]?.array ?: listOf()))
            .mapNotNull { Machine.of(it) }
            .filter { seen.add(it.deviceId.lowercase()) }
            .also { machines -> check(ContractKind.POSTCONDITION, machines.map { it.deviceId.lowercase() }.toSet().size == machines.size) { "each machine is listed once" } }
    }

    /** One server page; the selector and cursor are paired but otherwise opaque. */
    suspend fun sessions(
      query: SessionDirectoryQuery = SessionDirectoryQuery(),
      cursor: String? = null,
    ): SessionDirectoryPage {
        // A null cursor asks for the first page; any other cursor must be 1 to 16,000 characters.
        pre(cursor == null || cursor.isNotEmpty() && cursor.length <= 16_000) { "an opaque bounded directory cursor" }
        val input = ChiefJson.objectOf(
            "mode" to "directory",
            "view" to query.view.wire,
            "query" to query.query,
            "machine" to query.machine,
            "repo" to query.repo,
            "limit" to query.limit,
            "cursor" to cursor,
        )
        // The query goes to the parser together with the reply, so the page stays paired with its
        // selector.
        return SessionDirectoryPage.of(tools.call("chief_session_list", input), query)
    }

    /** One page of messages from chief_inbox_list, never more than the limit asked for. */
    suspend fun messages(
      group: MessageGroup?,
      topicSlug: String?,
      query: String?,
      limit: Int,
    ): SessionMessagePage {
        val input = SessionMessagePage.input(group, topicSlug, query, limit)
        // The limit goes to the parser as well, and the postcondition holds it to that limit.
        val page = SessionMessagePage.of(tools.call("chief_inbox_list", input), limit)
        post(page.messages.size <= limit) { "at most a page" }
        return page
    }

    suspend fun latestOutput(session: String): SessionLatestOutput {
        pre(session.isNotEmpty() && session.length <= 1_000) { "one exact session" }
        return SessionLatestOutput.of(ChiefJson.objectOf("session" to session, "waitMs" to 10_000).let {
            tools.call("chief_session_ask", it)
        })
    }

    /** The standing agents from chief_agent_list; the read is unreadable if an id repeats. */
    suspend fun standingRecipients(): List<ChatRecipient> {
        val raw = tools.call("chief_agent_list", ChiefJson.objectOf("kind" to "standing"))
        // Unlike machines, a missing agents array makes the whole read unreadable.
        val standing = raw["agents"]?.array ?: throw ChiefError.unreadable("chief_agent_list")
        // Only entries with a string id count, so ["a","a"] gives a set of size 1 against a list
        // of 2 and fails.
        val ids = standing.mapNotNull { it["id"]?.string }
        if (ids.toSet().size != ids.size) throw ChiefError.unreadable("chief_agent_list")
        return standing.mapNotNull { ChatRecipient.agent(it) }
    }
}
