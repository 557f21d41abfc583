package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * The grant a level request carries.
 *
 * @param spaceId the team space the level belongs to.
 * @param agent which agent: your Chief "chief", an agent by its id, or a session reference.
 * @param level one of [SpaceLevelOffer.LEVELS].
 * @param computer which named computer the grant names; null when it names none.
 * @param folders what Folders ticks, absolute paths, 1..100, or null. Full computer names no folders.
 * @param runsPerHour runs an hour, 1..1000.
 * @param asksFirst whether a run waits for the person's go.
 * @param until the last day, a YYYY-MM-DD, null for no date.
 * @param sandbox what a run may use; only Full computer says it.
 */
data class SpaceLevelChange(
    val spaceId: String,
    val agent: String,
    val level: String,
    val computer: String? = null,
    val folders: List<String>? = null,
    val runsPerHour: Int? = null,
    val asksFirst: Boolean? = null,
    val until: String? = null,
    val sandbox: SpaceSandboxLimits? = null,
) {
    init {
        pre(
            spaceId.isNotEmpty() &&
                (agent == "chief" || ChatApi.isUuid(agent) || SpaceAgentChoice.isSessionRef(agent)),
        ) { "a space, and the person's Chief, an agent by its id or a session" }
        pre(level in SpaceLevelOffer.LEVELS) { "Here, Memory, Folders or Full computer" }
        // Levels other than Folders and Full computer carry none of these fields.
        pre(level == "folders" || level == "full_computer" || (computer == null && folders == null && runsPerHour == null && asksFirst == null && until == null)) { "only Folders and Full computer say where and how long" }
        pre(
            if (level == "folders") {
                // Folders with no list must name no computer or rate either. A list holds 1 to 100
                // absolute paths of at most 1000 characters each.
                folders?.let { it.size in 1..100 && it.all { path -> path.startsWith("/") && path.length <= 1000 } } ?: (computer == null && runsPerHour == null)
            } else {
                true
            },
        ) { "Folders names 1 to 100 absolute paths, or nothing at all" }
        // Full computer never names folders. It names a computer or a rate only when it also says
        // what a sandboxed run may use.
        pre(level != "full_computer" || (folders == null && (sandbox != null || (computer == null && runsPerHour == null)))) { "Full computer, sandboxed, names no folders but what a run may use, or nothing at all" }
        pre(level == "full_computer" || sandbox == null) { "only Full computer says what a run may use" }
        pre(runsPerHour == null || runsPerHour in 1..1000) { "1 to 1000 runs an hour" }
        // This checks the shape only, so "9999-99-99" passes.
        pre(until == null || Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(until)) { "a day, YYYY-MM-DD" }
    }
}
