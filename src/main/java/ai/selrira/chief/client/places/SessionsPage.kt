package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/**
 * One page of sessions, the cursor that reads the next page, and a lookup of project keys
 * to their names. The [projects] lookup carries a pair only when the key is valid and the
 * name is not blank; malformed projects and sessions are dropped.
 */
class SessionsPage(
    sessions: List<ProjectSession>,
    cursor: String?,
    projects: List<Pair<String, String>>,
) {
    val sessions = sessions
    val cursor = cursor
    val projects = projects

    companion object {
        fun of(answer: JsonElement, tool: String): SessionsPage {
            // A missing sessions array fails the whole read, while a missing projects array below
            // yields an empty lookup.
            val wire = answer["sessions"].array ?: throw ChiefError.unreadable(tool)

            fun pair(project: JsonElement): Pair<String, String>? {
                // A project with an invalid key or a blank name gives null, so mapNotNull drops
                // it.
                val key = project["key"].string?.takeIf { ProjectKeys.isKey(it) } ?: return null
                val name = project["name"].string?.takeIf { it.isNotBlank() } ?: return null
                return key to name
            }

            val projects = answer["projects"].array
                ?.mapNotNull { pair(it) } ?: emptyList()

            // Any null from ProjectSession.of drops that entry instead of failing the page.
            fun session(entry: JsonElement): ProjectSession? = ProjectSession.of(entry)

            return SessionsPage(
                sessions = wire.mapNotNull { session(it) },
                cursor = answer["cursor"].string?.takeIf { it.length > 0 },
                projects = projects,
            ).also { page ->
                post(page.sessions.all { it.readingKey.length > 0 }) { "every session by its reading" }
            }
        }
    }
}
