package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefHttp
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The agents' calls through the door.
 *
 * Every function is one tool call made by [tools]; each doc comment names its union line. A call
 * says what its record must hold, and what those words stand for.
 */
class AgentsPlaceApi(
    internal val tools: ToolClient,
    internal val http: ChiefHttp = ChiefHttp(),
) {
    /**
     * Every agent on the account, each a summary of one.
     * Union line: chief_agent_list(kind?).
     */
    suspend fun list(kind: AgentKind? = null): AgentList {
        val raw = tools.call("chief_agent_list", ChiefJson.objectOf("kind" to kind?.raw))
        // A missing `agents` array is an error, while an empty one is an empty list.
        val agents = raw["agents"].array ?: throw ChiefError.unreadable("chief_agent_list")
        // Rows that fail to parse are dropped, not fatal; the id check below runs only on the rows
        // kept.
        val summaries = agents.mapNotNull { AgentSummary.of(it) }
        // A row is one agent, the id naming it: two rows on one id make the answer unreadable.
        if (summaries.map { it.id }.toSet().size != summaries.size) {
            throw ChiefError.unreadable("chief_agent_list")
        }
        val list = AgentList(summaries, raw["pausedAll"], AgentConnectAddresses.of(raw["connect"]), AgentsOverview.of(raw["overview"]))
        post(list.agents.map { it.id }.toSet().size == list.agents.size) { "each agent is listed once" }
        return list
    }

    /**
     * The agent at `alias` (an @slug or an id), full.
     * Union line: chief_agent_show(agent).
     */
    suspend fun agent(alias: String): AgentDetail {
        pre(isRef(alias)) { "an agent is named by its id or @slug" }
        val raw = tools.call("chief_agent_show", ChiefJson.objectOf("agent" to alias))
        // A body AgentDetail cannot read is an error, not a null result.
        val agent = AgentDetail.of(raw) ?: throw ChiefError.unreadable("chief_agent_show")
        // The agent the caller asked for, no other.
        if (!agent.answers(alias)) throw ChiefError.unreadable("chief_agent_show")
        post(agent.answers(alias)) { "the agent asked for" }
        return agent
    }

    /**
     * Pauses one agent by name, or every agent when none is named, until resumed or, for a pause
     * of all agents, until the time given.
     * Union line: chief_agent_pause(agent?, all?, until?, why?); every field optional.
     */
    suspend fun pause(
        agent: String? = null,
        until: Instant? = null,
        why: String? = null,
    ): JsonElement {
        pre(agent == null || isRef(agent)) { "an agent is named by its id or @slug" }
        // A moment that is not a moment is refused before the call.
        pre(until == null || until.epochSecond > 0) { "a pause ends at a real time" }
        // Unlike wake, an empty reason is refused here; null is how to give none.
        pre(why == null || why.length in 1..2000) { "a reason of at most 2000 characters" }
        // A pause that ends at a time pauses every agent.
        pre(until == null || agent == null) { "only a pause of all agents ends at a time" }
        return tools.call(
            "chief_agent_pause",
            ChiefJson.objectOf(
                "agent" to agent,
                // `all` is sent only when no agent is named.
                "all" to (if (agent == null) true else null),
                "until" to until?.toString(),
                "why" to why,
            ),
        )
    }

    /**
     * Resumes one agent by name, or every agent when none is named.
     * Union line: chief_agent_resume(agent?, all?).
     */
    suspend fun resume(agent: String? = null): JsonElement {
        pre(agent == null || isRef(agent)) { "an agent is named by its id or @slug" }
        return tools.call(
            "chief_agent_resume",
            ChiefJson.objectOf(
                "agent" to agent,
                // `all` is sent only when no agent is named.
                "all" to (if (agent == null) true else null),
            ),
        )
    }

    /**
     * Wakes one agent on demand.
     * Union line: chief_agent_wake(agent, deviceId?, harness?, why?).
     *
     * A harness is only named together with the machine it runs on.
     */
    suspend fun wake(
        agent: String,
        deviceId: String? = null,
        why: String? = null,
        harness: String? = null,
    ): AgentWake {
        pre(isRef(agent)) { "an agent is named by its id or @slug" }
        pre(deviceId == null || deviceId.length in 1..200) { "a machine is named by its device id" }
        // A harness on a named machine, or none.
        pre(harness == null || (harness in AgentDetail.RUN_HARNESS_IDS && deviceId != null)) { "a harness agents run on, on a machine" }
        // Here an empty reason passes; only more than 2000 characters is refused.
        pre(why == null || why.length <= 2000) { "a reason of at most 2000 characters" }
        val raw =
            tools.call(
                "chief_agent_wake",
                ChiefJson.objectOf(
                    "agent" to agent,
                    "deviceId" to deviceId,
                    "harness" to harness,
                    "why" to why,
                ),
            )
        // No field is required: this answer is never refused as unreadable.
        return AgentWake(
            delivery = raw["delivery"].string,
            holdReason = raw["holdReason"].string,
            cycle = raw["cycle"],
        )
    }

    /**
     * A page of the agent's runs, and the cursor the next page continues from.
     * Union line: chief_run_list(agent, cursor?, limit), one page, read from `next` or `nextCursor`.
     *
     * `limit` is refused outside 1 to 100 before the call.
     */
    suspend fun runs(
        agent: String,
        cursor: String?,
        limit: Int,
    ): AgentRunPage {
        pre(isRef(agent)) { "an agent is named by its id or @slug" }
        // A limit of 0 or over 100 is refused here, not clamped.
        pre(limit in 1..100) { "a page of 1 to 100" }
        val raw =
            tools.call(
                "chief_run_list",
                ChiefJson.objectOf(
                    "agent" to agent,
                    "cursor" to cursor,
                    "limit" to limit,
                ),
            )
        // The rows come under `runs` or `cycles`; neither is an empty page.
        val rows = raw["runs"].array ?: raw["cycles"].array ?: emptyList()
        // Rows that AgentSummary-style parsing rejects are dropped, so a page can be shorter than
        // limit while a cursor still follows; take(limit) caps a longer answer.
        val runs = rows.mapNotNull { AgentRun.of(it) }.take(limit)
        // When both are present, `next` wins over `nextCursor`.
        val next = raw["next"].string ?: raw["nextCursor"].string
        val page = AgentRunPage(runs, next)
        post(page.runs.size <= limit) { "at most the page asked for" }
        return page
    }

    /**
     * Records a message from you, for a standing agent to read.
     * Union line: chief_tell(to, text, idempotencyKey).
     */
    suspend fun tell(
        to: String,
        text: String,
        idempotencyKey: String,
    ): JsonElement {
        // isRef also accepts an id, but this call takes only the @slug form.
        pre(isRef(to) && to.startsWith("@")) { "a standing agent is told by its @slug" }
        // A blank text is refused even when short; the length counts UTF-16 chars, so one emoji
        // can use two.
        pre(text.isNotBlank() && text.length <= 16000) { "words of at most 16,000 characters" }
        // The key's length is counted trimmed; the key itself is sent as given.
        val key = idempotencyKey.trim()
        // Trimming only affects the length check: "  abcdefg  " counts as 7 and is refused, though
        // 11 characters would be sent.
        pre(key.length in 8..200) { "a message key of 8 to 200 characters" }
        return tools.call(
            "chief_tell",
            ChiefJson.objectOf(
                "to" to to,
                "text" to text,
                "idempotencyKey" to idempotencyKey,
            ),
        )
    }

    /**
     * The account's stored keys, each handle once.
     * Union line: chief_keys(). It takes no fields.
     */
    suspend fun keys(): List<AgentKey> {
        val raw = tools.call("chief_keys")
        // A missing `keys` array is an error, while an empty one gives no keys.
        val keys = raw["keys"].array ?: throw ChiefError.unreadable("chief_keys")
        // A handle names one key: a repeated handle is dropped.
        val list = keys.mapNotNull { AgentKey.of(it) }.distinctBy { it.handle }
        check(ContractKind.POSTCONDITION, list.map { it.handle }.toSet().size == list.size) { "each key once" }
        return list
    }

    /**
     * The cards that are waiting, only those written by an agent, each card once.
     * Union line: chief_card_list(state="waiting", limit=100), filtered to agent-authored cards here.
     */
    suspend fun waiting(): List<AgentCard> {
        // The state and limit are fixed; a caller cannot widen the page past 100.
        val raw =
            tools.call(
                "chief_card_list",
                ChiefJson.objectOf("state" to "waiting", "limit" to 100),
            )
        // A missing `cards` array is an error, while an empty one gives no cards.
        val rows = raw["cards"].array ?: throw ChiefError.unreadable("chief_card_list")
        // Non-agent cards are filtered out before duplicates are removed, and only the first row
        // per id is kept. Since the call reads at most 100 waiting cards, fewer agent cards can
        // come back than are waiting.
        val cards = rows.mapNotNull { AgentCard.of(it) }.filter { it.agent != null }.distinctBy { it.id }
        check(ContractKind.POSTCONDITION, cards.all { it.agent != null }) { "only agents' cards" }
        return cards
    }

    /**
     * The account's machines.
     * Union line: chief_machine_list(refreshModels?).
     *
     * With [refreshModels] the call asks for the machines' models to be refreshed; a plain read
     * sends no argument.
     */
    suspend fun fleet(refreshModels: Boolean = false): AgentFleet {
        // `refreshModels` is sent only when true.
        val raw =
            if (refreshModels) {
                // The object is built directly so that a plain read sends no argument object at
                // all.
                tools.call("chief_machine_list", JsonObject(mapOf("refreshModels" to JsonPrimitive(true))))
            } else {
                tools.call("chief_machine_list")
            }
        val fleet = AgentFleet.of(raw)
        // A machine is listed once, its device id compared without case.
        post(fleet.allMachines.map { it.deviceId.lowercase(Locale.ROOT) }.toSet().size == fleet.allMachines.size) { "each machine is listed once" }
        return fleet
    }

    /**
     * Gives one machine a new name.
     * Union line: chief_machine_rename(deviceId, name).
     *
     * The name is sent trimmed, and refused before the call when it is empty or longer than 80.
     */
    suspend fun rename(
        deviceId: String,
        name: String,
    ): JsonElement {
        pre(deviceId.length in 1..200) { "a machine is named by its device id" }
        val trimmed = name.trim()
        // The length is counted after trimming, and the trimmed name is what is sent: "   " is
        // refused, and " Desk " is sent as "Desk".
        pre(trimmed.length in 1..80) { "a name of 1 to 80 characters" }
        return tools.call(
            "chief_machine_rename",
            ChiefJson.objectOf(
                "deviceId" to deviceId,
                "name" to trimmed,
            ),
        )
    }

    /**
     * Reads the assistant's settings.
     * Union line: chief_conversation_settings(), read from `settings`.
     */
    suspend fun assistantSettings(): AssistantSettings {
        val raw = tools.call("chief_conversation_settings")
        // The settings are read from `settings`, not from the top of the answer.
        return AssistantSettings.of(raw["settings"]) ?: throw ChiefError.unreadable("chief_conversation_settings")
    }

    /**
     * Writes the assistant's settings and reads back what they are now.
     * Union line: chief_conversation_settings(change's fields) — an empty change is refused before
     * the call.
     */
    @Throws(ChiefError::class)
    suspend fun setAssistantSettings(change: AssistantSettingsChange): AssistantSettings {
        // An empty change would only read the settings back; it is refused before the call.
        pre(!change.isEmpty()) { "a change changes something" }
        val raw = tools.call("chief_conversation_settings", change.json())
        // The settings read back are those now in force, not the change that was sent.
        return AssistantSettings.of(raw["settings"]) ?: throw ChiefError.unreadable("chief_conversation_settings")
    }

    /**
     * Sets whether an agent asks before it acts.
     * Union line: chief_grant_set(agentId, approvalMode) — "confirm" asks, "auto" runs.
     *
     * @param agentId An agent's id, or its grant's.
     * @param confirm True sends "confirm"; false sends "auto".
     */
    suspend fun setApproval(
        agentId: String,
        confirm: Boolean,
    ): JsonElement {
        // A uuid of 36 characters fits within the 40 allowed.
        pre(agentId.isNotEmpty() && agentId.length <= 40) { "an agent's id or its grant's" }
        return tools.call(
            "chief_grant_set",
            ChiefJson.objectOf(
                "agentId" to agentId,
                "approvalMode" to (if (confirm) "confirm" else "auto"),
            ),
        )
    }

    /**
     * One agent's recent activity, at most [limit] events.
     * Union line: chief_stream_list(agentId, limit<=100).
     */
    suspend fun activity(
        agentId: String,
        limit: Int = 8,
    ): List<AgentActivity> {
        // The agent is named here by Core's id, never by an @slug.
        pre(AgentsPlaceApi.isUuid(agentId)) { "an agent is named by Core's id" }
        // A limit of 0 or over 100 is refused here, not clamped.
        pre(limit in 1..100) { "a page of 1 to 100" }
        val raw =
            tools.call(
                "chief_stream_list",
                ChiefJson.objectOf(
                    "agentId" to agentId,
                    "limit" to limit,
                ),
            )
        // A missing `events` array is an error, while an empty one is an empty list.
        val events = raw["events"].array ?: throw ChiefError.unreadable("chief_stream_list")
        return events
            .mapNotNull { AgentActivity.of(it) }
            .take(limit)
            .also { post(it.size <= limit) { "at most the page asked for" } }
    }

    /**
     * The recent runs of every agent in the account, at most [limit].
     * Union line: chief_stream_list(kind="run", limit<=100).
     */
    suspend fun recentRuns(limit: Int = 50): List<AgentActivity> {
        // A limit of 0 or over 100 is refused here, not clamped.
        pre(limit in 1..100) { "a page of 1 to 100" }
        val raw =
            tools.call(
                "chief_stream_list",
                ChiefJson.objectOf(
                    "kind" to "run",
                    "limit" to limit,
                ),
            )
        // A missing `events` array is an error, while an empty one is an empty list.
        val events = raw["events"].array ?: throw ChiefError.unreadable("chief_stream_list")
        return events
            .mapNotNull { AgentActivity.of(it) }
            .take(limit)
            .also { post(it.size <= limit) { "at most the page asked for" } }
    }

    companion object {
        /*
         * Turns a camelCase key into snake_case: each capital letter becomes an underscore and
         * its lowercase.
         */
        fun snake(key: String): String {
            // For example, "refreshModels" becomes "refresh_models", "Id" becomes "_id", and
            // "deviceID" becomes "device_i_d".
            val out = StringBuilder()
            for (c in key) {
                if (c.isUpperCase()) {
                    out.append('_')
                    out.append(c.lowercaseChar())
                } else {
                    out.append(c)
                }
            }
            // Every upper-case character was replaced above, so this check holds for any input.
            val snake = out.toString()
            check(ContractKind.POSTCONDITION, snake.none { it.isUpperCase() }) { "a snake_case key" }
            return snake
        }

        // An agent is named by its id or its @slug: non-empty, at most 200 characters, no spaces.
        fun isRef(agent: String): Boolean = agent.isNotEmpty() && agent.length <= 200 && !agent.contains(" ")

        // A uuid, and only one: the form Core's agent ids take.
        fun isUuid(text: String): Boolean =
            Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$").matches(
                text,
            )

        // The text trimmed, or null when it is absent or empty once trimmed.
        fun words(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }

        // An optional moment, read by ChiefTime; absence stays null.
        fun time(s: String?): Instant? = s?.let(ChiefTime::date)
    }
}
