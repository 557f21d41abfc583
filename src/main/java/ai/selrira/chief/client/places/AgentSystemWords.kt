package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The words the agent systems screens show, kept in one place.
 */
object AgentSystemWords {
    /** The channel ids an agent answers on, said as people read them. */
    private val CHANNELS: Map<String, String> = mapOf(
        "telegram" to "Telegram", "discord" to "Discord", "slack" to "Slack",
        "whatsapp" to "WhatsApp", "whatsapp_cloud" to "WhatsApp", "signal" to "Signal",
        "matrix" to "Matrix", "mattermost" to "Mattermost", "email" to "email",
        "sms" to "text messages", "imessage" to "iMessage", "teams" to "Teams",
        "google_chat" to "Google Chat", "googlechat" to "Google Chat", "msteams" to "Teams",
        "bluebubbles" to "iMessage", "line" to "LINE", "feishu" to "Feishu",
        "dingtalk" to "DingTalk", "wecom" to "WeCom", "weixin" to "WeChat", "qq" to "QQ",
        "irc" to "IRC", "ntfy" to "ntfy", "simplex" to "SimpleX", "webhook" to "webhooks",
        "a2a" to "other agents (A2A)",
    )

    val FULL_UNTIL: Set<String> = setOf("week", "off")

    /** One path segment: letters, digits, underscores or dashes, 1 to 64 of them. */
    val SEGMENT = Regex("^[A-Za-z0-9_-]{1,64}\$")

    /**
     * Any system other than "openclaw" is treated as Hermes.
     */
    fun name(system: String) = if (system == "openclaw") "OpenClaw" else "Hermes"
    fun floor(system: String) = if (system == "openclaw") "2026.5.22" else "0.23.1"
    fun agentWord(system: String) = if (system == "openclaw") "agent" else "profile"

    fun channel(id: String): String {
        pre(id.isNotEmpty()) { "a channel" }
        // Ids missing from the map are shown as they come.
        return CHANNELS[id] ?: id
    }

    /** Sums up a check of every computer, grouped by how each one answered. */
    fun checked(looked: List<SystemLook>): String {
        if (looked.isEmpty()) {
            return "None of your computers with Chief is online. Turn one on, then check again."
        }
        // ifEmpty turns a group with nobody into null, so listOfNotNull leaves out its sentence.
        val done = looked.filter { it.outcome == "looked" }.joinToString(", ") { it.name }.ifEmpty { null }
        val update = looked.filter { it.outcome == "update_required" }.joinToString(", ") { it.name }.ifEmpty { null }
        // Any outcome besides the two known ones counts as not answering.
        val other = looked.filter { it.outcome != "looked" && it.outcome != "update_required" }
            .joinToString(", ") { it.name }.ifEmpty { null }
        val said = listOfNotNull(
            done?.let { "Chief just checked $it." },
            update?.let { "Update Chief on $it to check right away. Until then, it checks every 15 minutes." },
            other?.let { "$it didn't answer. Chief checks there every 15 minutes." },
        ).joinToString(" ")
        // Holds because looked is not empty and every computer falls into exactly one of the three
        // groups.
        check(ContractKind.POSTCONDITION, said.isNotEmpty()) { "words" }
        return said
    }

    /** The line an agent takes in the list. */
    fun listLine(key: SystemKey, agent: SystemAgent): String {
        val place = "${key.systemName} on ${key.where}"
        val said = if (agent.joined) {
            "$place · ${agent.levelWords}" +
                (if (agent.reachesChief) " · Reaches your Chief" else "") +
                " · Ask first"
        } else {
            "$place · Not joined"
        }
        check(ContractKind.POSTCONDITION, said.startsWith(place)) { "the line leads with the system and where it runs" }
        return said
    }

    /** A system's summary: its version, how many agents it has and whether it is on. */
    fun foundLine(key: SystemKey): String {
        val joined = key.agents.size
        // A null version drops the space before it too. The plural is for every count but 1, so 0
        // gives "0 agents".
        return "${key.systemName}${key.version?.let { " " + it } ?: ""} · " +
            "$joined ${agentWord(key.system)}${if (joined == 1) "" else "s"}" +
            if (key.state == "on") " · on" else ""
    }

    /** What a system said about itself, in words people can act on. */
    fun health(key: SystemKey): String? = when (key.health) {
        "too_old" -> "Update ${key.systemName} to ${floor(key.system)} or later"
        "unreachable" -> "Chief couldn't reach it"
        "refused" -> "It refused Chief's key"
        else -> null
    }

    /** The name an agent goes by, with its system and kind in front. */
    fun profile(key: SystemKey, agent: SystemAgent): String =
        "${key.systemName} ${agentWord(key.system)} ${agent.name}"

    fun profileBeside(key: SystemKey, agent: SystemAgent): String =
        if (agent.renamed) profile(key, agent) + " · " else ""

    /** What a joined row says: where it runs and which level it is at. */
    fun doneLine(key: SystemKey, agent: SystemAgent): String =
        profileBeside(key, agent) + "${key.where} · ${agent.levelWords}"

    /** The path that connects an agent to Chief. */
    fun connectPath(keyId: String, name: String): String {
        // The pattern has no slash or dot, so neither value can add or climb path segments.
        pre(SEGMENT.matches(keyId) && SEGMENT.matches(name)) { "a key and an agent a path holds" }
        return "/agents/systems/$keyId/agents/$name/chief"
    }

    fun connectTitle(agent: SystemAgent): String = "Connect ${agent.shownName} to your Chief"

    /** What Full computer lets this agent do. */
    fun connectCaption(key: SystemKey, agent: SystemAgent): String {
        // Keeps only the first ten characters of fullUntil.
        val until = agent.fullUntil?.let { " until ${it.take(10)}" } ?: ""
        return "${agent.shownName} is at Full computer$until on ${key.where}. At Full computer it also " +
            "uses your Chief: your memory and your connections, as one of your agents. It never answers " +
            "approvals, makes caps for others or changes levels. When Full computer ends, or you pause or " +
            "remove it, its sign-in ends too."
    }

    fun connectAfter(agent: SystemAgent, made: SystemConnectCode): String =
        "This code works once, until ${made.until} UTC, and Chief shows it only now. ${agent.shownName} " +
            "signs in as itself, one of your agents, never as you."

    /** Warns that anyone who can message an agent at the space level can use what it reaches. */
    fun outsideWarning(name: String, channels: List<String>, space: SystemLevelInfo): String {
        // Callers pass only space-level agents with at least one channel, since the warning names
        // them.
        pre(name.isNotEmpty() && channels.isNotEmpty() && space.level == AgentSystemLevel.SPACE) {
            "an agent, its channels and the space level"
        }
        val reaching = channels.map(::channel).let {
            // One channel stands alone; more read as "Telegram, Slack and text messages".
            if (it.size == 1) it[0] else it.dropLast(1).joinToString(", ") + " and " + it.last()
        }
        return "$name reads $reaching, so anyone who can message it can use what it reaches. " +
            "It starts at ${space.words}${space.help?.removePrefix(space.words + ": ")?.let { ": $it" } ?: "."}"
    }
}
