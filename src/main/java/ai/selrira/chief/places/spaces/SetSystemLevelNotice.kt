package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceSystemLevel
import ai.selrira.chief.client.places.SpacesApi

/**
 * The viewer's own system-tool level, optionally until a given time.
 */
suspend fun setSystemLevelNotice(api: SpacesApi, system: SpaceSystemLevel, levelName: String, until: String?): String {
    // The until value is passed through as given. This always returns an empty notice.
    api.setSystemLevel(system, levelName, until)
    return ""
}
