package ai.selrira.chief.places.chat

/** The sheets an open conversation's header opens. */
enum class HeaderSheet { HERE, MODES, HISTORY, YOUR_CHIEF, SHARE_MEMORY, REQUEST_ACCESS }

/** What takes the place of the header and thread: nothing, the People panel, or Settings. */
enum class ChatPanel { NONE, PEOPLE, SETTINGS }
