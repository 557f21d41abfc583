package ai.selrira.chief.places.chat

/** The composer's menus; at most one is open at a time. */
enum class ComposerMenu { TO, MENTION, LISTS }
