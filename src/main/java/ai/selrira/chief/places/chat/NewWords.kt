package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon

/** The words of the New chooser: what each way to start something is called and what it does. */
object NewWords {
    enum class Id { SOMEONE, SPACE, SETUP, CHIEF, AGENT }

    /** One choice: its id, title, the line under it, and its icon (null shows Chief's mark). */
    class Entry(val id: Id, val title: String, val what: String, val icon: ChiefIcon?)

    fun title(id: Id): String = when (id) {
        Id.SOMEONE -> "Message someone"
        Id.SPACE -> "New space"
        Id.SETUP -> "Ask Chief to set something up"
        Id.CHIEF -> "New chat with Chief"
        Id.AGENT -> "Add an agent"
    }

    /** The choices, in order; opened from a space, the space choice reads as a new discussion there. */
    fun shown(space: String?): List<Entry> = listOf(
        Entry(Id.SOMEONE, title(Id.SOMEONE), "One person or one agent", ChiefIcon.PERSON),
        Entry(
            Id.SPACE, title(Id.SPACE),
            if (space == null) "A place for people and agents to work together" else "Another space, beside this one",
            ChiefIcon.SPACE,
        ),
        Entry(Id.SETUP, title(Id.SETUP), "Say what you want; Chief prepares it with you", ChiefIcon.SPARKLE),
        Entry(Id.CHIEF, title(Id.CHIEF), "A private conversation with your Chief", null),
        Entry(Id.AGENT, title(Id.AGENT), "An agent with a job of its own", ChiefIcon.AGENT),
    )
}
