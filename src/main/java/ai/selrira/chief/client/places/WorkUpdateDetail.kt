/*
 * Holds one owner action with up to three version strings and turns them into a sentence for the
 * owner about a named machine. of() parses JSON and returns null when the action is missing or
 * unknown. It keeps bad versions out by setting them to null, so the private constructor only ever
 * receives a checked action.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** Bounded ownership metadata. Version strings never carry user text or localized words. */
data class WorkUpdateDetail private constructor(
    val action: String,
    val component: String?,
    val observedVersion: String?,
    val requiredVersion: String?,
    val publishedVersion: String?,
) {
    /**
     * of() lists the same five actions, so adding one means changing both lists and adding a
     * branch in words().
     */
    init {
        pre(action in setOf("open_machine", "none", "install_cli", "run_chief_upgrade", "check_app_update")) {
            "a known owner action"
        }
    }

    /** Owner words for the action, followed by the versions that are known. */
    fun words(machine: String): String {
        pre(machine.isNotEmpty()) { "the computer needing attention" }
        // "check_app_update" has no branch of its own and is handled by else.
        val instruction = when (action) {
            "open_machine" ->
                "On $machine, open Connect apps in Chief and finish the Claude Code setup."
            "install_cli" ->
                "Update Chief on $machine to install its bundled command-line helper."
            "run_chief_upgrade" ->
                "Update Chief on $machine. If the Chief CLI was installed separately, run chief upgrade there."
            "none" ->
                "Chief is checking this computer. This request resumes automatically when it is ready."
            else ->
                "On $machine, choose Chief → Check for updates, install the update, then reopen Chief. " +
                    "You do not need to send this request again."
        }
        // Example: component "cli", observed "2.1.0", required "2.2.0" give "Chief CLI 2.1.0.
        // Required helper: 2.2.0."; any other component, including null, is called "app".
        val facts = listOfNotNull(
            observedVersion?.let {
                "Chief ${if (component == "cli") "CLI" else "app"} $it."
            },
            requiredVersion?.let { "Required helper: $it." },
            publishedVersion?.let { "Latest app: $it." },
        ).joinToString(" ")
        // With no known version, facts is empty and is filtered out, so the result gets no
        // trailing space.
        return listOf(instruction, facts).filter { it.isNotEmpty() }.joinToString(" ")
    }

    companion object {
        fun of(v: JsonElement?): WorkUpdateDetail? {
            fun version(name: String): String? {
                val text = ChatJson.text(v?.get(name)) ?: return null
                // Accepts major.minor.patch with an optional +build part, such as "1.4.2+abc.7". A
                // prerelease like "1.4.2-beta", or anything over 80 characters, becomes null.
                return text.takeIf { it.length <= 80 && it.matches(Regex("""\d+\.\d+\.\d+(?:\+[0-9A-Za-z.-]+)?""")) }
            }
            // Unlike a bad version, which only clears its own field, an unknown action rejects the
            // whole detail.
            val action = ChatJson.text(v?.get("action"))
                ?.takeIf { it in setOf("open_machine", "none", "install_cli", "run_chief_upgrade", "check_app_update") }
                ?: return null
            // The component is kept as any text, without checks.
            return WorkUpdateDetail(
                action = action,
                component = ChatJson.text(v?.get("component")),
                observedVersion = version("observedVersion"),
                requiredVersion = version("requiredVersion"),
                publishedVersion = version("publishedVersion"),
            )
        }
    }
}
