package ai.selrira.chief.places.world

/** Where something on the world map asks to go (WorldBridge.target), opened by the app. */
sealed class WorldOpen {
    data class Project(val id: String) : WorldOpen()
    data class Space(val id: String) : WorldOpen()
    data class Conversation(val id: String, val card: String?) : WorldOpen()
    data class Agent(val id: String) : WorldOpen()
    data class Person(val id: String) : WorldOpen()
    data class Machine(val id: String) : WorldOpen()
    data class Cap(val id: String) : WorldOpen()
    data class Wait(val id: String) : WorldOpen()
    data class Original(val handle: String) : WorldOpen()
    data class Web(val href: String) : WorldOpen()
}

/** The heights the world's sheet rests at, lowest first. */
enum class WorldSheetStop(val words: String) {
    PEEK("Lowered"),
    HALF("Half raised"),
    FULL("Raised"),
}
