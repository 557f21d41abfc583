package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** The first session's team: who is here, and an optional unconfirmed entry. */
data class FirstSessionTeam(val here: List<Here>, val unconfirmed: Unconfirmed?) {
    data class Here(val name: String, val link: FirstSessionLink?)
    data class Unconfirmed(val action: String, val rest: String, val link: FirstSessionLink)

    companion object {
        fun of(element: JsonElement?): FirstSessionTeam? {
            // `here` is required; without it there is no team.
            val here = element["here"]?.array ?: return null
            // A missing or incomplete `unconfirmed` entry gives null here and leaves the team
            // intact, unlike a missing `here`.
            val unconfirmed = element["unconfirmed"].let { unconfirmed ->
                val action = unconfirmed["action"]?.string
                val rest = unconfirmed["rest"]?.string
                val link = FirstSessionLink.of(unconfirmed["link"])
                // All three parts are required, including a link that passes FirstSessionLink.of.
                if (action != null && rest != null && link != null) Unconfirmed(action, rest, link) else null
            }
            return FirstSessionTeam(
                here = here.mapNotNull { teammate ->
                    // A teammate without a `name` is dropped.
                    val name = teammate["name"]?.string ?: return@mapNotNull null
                    // A bad or absent link keeps the teammate, with a null link.
                    Here(name, FirstSessionLink.of(teammate["link"]))
                },
                unconfirmed = unconfirmed,
            )
        }
    }
}
