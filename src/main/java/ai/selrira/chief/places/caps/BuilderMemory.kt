package ai.selrira.chief.places.caps

/** Something a screen keeps about itself between visits, stored under a key. */
interface BuilderMemory {
    /** What was saved under [key], or null if nothing was. */
    fun load(key: String): String?

    /** Saves [value] under [key]. */
    fun save(key: String, value: String?)
}
