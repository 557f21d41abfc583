package ai.selrira.chief.app

/** The pages of Settings: the index and the pages reached from it. */
enum class SettingsPage {
    MAIN,
    ORG,
    NOTIFICATIONS,
    GEMINI,
    ABOUT,
    SERVER,
    LICENCES,
    DIAGNOSTICS,
}

/** The sections of the Settings index a link can scroll to, by their anchor words. */
enum class SettingsAnchor {
    YOU,
    NOTIFICATIONS,
    YOUR_CHIEF,
    PRIVACY,
    LEARNING,
    SPACES,
    DEVICES,
    DATA,
    DELETE;

    /** The word a link names the section by, e.g. `your-chief`. */
    val anchor: String get() = name.lowercase().replace('_', '-')

    companion object {
        /** The section [anchor] names, or null for none or an unknown word. */
        fun of(anchor: String?): SettingsAnchor? = entries.firstOrNull { it.anchor == anchor }
    }
}
