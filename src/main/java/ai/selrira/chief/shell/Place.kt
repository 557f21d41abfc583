package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.CountTone

/**
 * Every page the shell can show: the doors' own pages and the pages pushed over them.
 */
enum class Place(
    val title: String,
    val subtitle: String?,
    val icon: ChiefIcon,
    val empty: EmptyWords,
    /** A page still being tried out; its tab says so. */
    val lab: Boolean = false,
) {
    CONVERSATIONS(
        "Conversations", null, ChiefIcon.CHAT,
        EmptyWords(ChiefIcon.CHAT, true, "No conversations yet", "Ask Chief something to start one."),
    ),
    WAITING(
        "Waiting", "Nothing waits on you.", ChiefIcon.WAITING,
        EmptyWords(ChiefIcon.WAITING, false, "Nothing waits on you", "Questions and requests that need you show here."),
    ),
    BOARD(
        "Work board", "What is under way, and who is doing it.", ChiefIcon.WORK,
        EmptyWords(ChiefIcon.WORK, false, "Nothing under way", "Work Chief and your agents take on shows here."),
    ),
    MANAGE(
        "Manage", "What Chief can reach, and who can reach Chief.", ChiefIcon.LIST,
        EmptyWords(ChiefIcon.LIST, false, "Nothing to manage yet", "Keys, caps and people you add show here."),
    ),
    SPACES(
        "Spaces", "Shared conversations with other people.", ChiefIcon.SPACE,
        EmptyWords(ChiefIcon.SPACE, true, "No spaces yet", "Add a space to work on something with other people."),
    ),
    AGENTS(
        "Agents", "Who does the work for you.", ChiefIcon.AGENT,
        EmptyWords(ChiefIcon.AGENT, true, "No agents yet", "Start an agent to take a job off your hands."),
    ),
    SESSIONS(
        "Sessions", "What your agents ran, and when.", ChiefIcon.TERMINAL,
        EmptyWords(ChiefIcon.TERMINAL, false, "No sessions yet", "Sessions your agents run show here."),
    ),
    COMPUTERS(
        "Computers", "Where your agents run.", ChiefIcon.LAPTOP,
        EmptyWords(ChiefIcon.LAPTOP, true, "No computers yet", "Connect a computer so agents can work on it."),
    ),
    MESSAGES(
        "Messages", "What your agents sent, and where it went.", ChiefIcon.MESSAGE,
        EmptyWords(ChiefIcon.MESSAGE, false, "No messages yet", "Messages your agents send show here."),
        lab = true,
    ),
    CAPS(
        "Caps", "What others may ask Chief for, and what you may ask theirs.", ChiefIcon.CAP,
        EmptyWords(ChiefIcon.CAP, true, "No caps yet", "Make a cap to let someone ask Chief for one thing."),
    ),
    FOLDERS(
        "Folders", "Folders Chief keeps in step with your computers.", ChiefIcon.FOLDER,
        EmptyWords(ChiefIcon.FOLDER, false, "No folders yet", "Folders you sync show here."),
    ),
    KEYS(
        "Connections", "The services Chief can use for you.", ChiefIcon.KEY,
        EmptyWords(ChiefIcon.KEY, true, "No connections yet", "Connect a service so Chief can work with it."),
    ),
    PEOPLE(
        "People", "Who can reach Chief, and what they may do.", ChiefIcon.PERSON,
        EmptyWords(ChiefIcon.PERSON, true, "Only you so far", "Invite someone to let them reach Chief."),
    ),
    ACTIVITY(
        "Activity", "What happened, newest first.", ChiefIcon.STREAM,
        EmptyWords(ChiefIcon.STREAM, false, "Nothing yet", "What Chief and your agents do shows here."),
    ),
    WORLD(
        "World", "Everything Chief knows, and how it connects.", ChiefIcon.GLOBE,
        EmptyWords(ChiefIcon.GLOBE, false, "Nothing here yet", "What Chief learns shows here."),
        lab = true,
    ),
    MEMORY(
        "Memory", "What Chief remembers.", ChiefIcon.MEMORY,
        EmptyWords(ChiefIcon.MEMORY, false, "Nothing remembered yet", "What Chief keeps for you shows here."),
    ),
    PROJECTS(
        "Projects", "What Chief files your work under.", ChiefIcon.DOC,
        EmptyWords(ChiefIcon.DOC, false, "No projects yet", "Projects Chief files your work under show here."),
    );

    /** The door the page sits behind. */
    val door: Door
        get() = when (this) {
            CONVERSATIONS, SPACES -> Door.CONVERSATIONS
            WAITING -> Door.WAITING
            BOARD -> Door.BOARD
            else -> Door.MANAGE
        }

    /** The tone of the page's count badge. */
    val countTone: CountTone
        get() = if (this == WAITING) CountTone.WAITING else CountTone.NEW

    /** The sibling pages a page's heading offers as tabs; empty for a page that has none. */
    val tabs: List<Place>
        get() = when (this) {
            AGENTS, COMPUTERS, SESSIONS, MESSAGES -> listOf(AGENTS, COMPUTERS, SESSIONS, MESSAGES)
            MEMORY, PROJECTS, WORLD -> listOf(MEMORY, PROJECTS, WORLD)
            KEYS, FOLDERS -> listOf(KEYS, FOLDERS)
            else -> emptyList()
        }

    /** The page back returns to before the door's own page, if any. */
    val parentPage: Place?
        get() = when (this) {
            FOLDERS -> KEYS
            else -> null
        }

    /** Whether the page is shown over its door rather than being the door's own page. */
    fun isPushed(): Boolean = this != door.place

    /** Whether the page is one of Manage's item pages. */
    fun isManageItem(): Boolean = door == Door.MANAGE && this != MANAGE

    /** The spoken name: the title, and the count when there is one. */
    fun accessibilityName(count: Int): String = when {
        count <= 0 -> title
        this == WAITING -> "$title, $count waiting"
        else -> "$title, $count new"
    }
}

/** The tab bar's doors, each opening onto its own page. */
enum class Door(val title: String, val icon: ChiefIcon) {
    CONVERSATIONS("Conversations", ChiefIcon.CHAT),
    WAITING("Waiting", ChiefIcon.WAITING),
    BOARD("Working", ChiefIcon.WORK),
    MANAGE("Manage", ChiefIcon.LIST);

    /** The door's own page. */
    val place: Place
        get() = when (this) {
            CONVERSATIONS -> Place.CONVERSATIONS
            WAITING -> Place.WAITING
            BOARD -> Place.BOARD
            MANAGE -> Place.MANAGE
        }

    /**
     * The page picking this door shows: Manage, picked from another door, reopens the last
     * managed item page; every other pick shows the door's own page.
     */
    fun opens(selection: Place, lastItem: Place?): Place =
        if (this == MANAGE && selection.door != MANAGE && lastItem != null) lastItem else place
}
