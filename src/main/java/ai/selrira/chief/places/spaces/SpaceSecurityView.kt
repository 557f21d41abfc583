package ai.selrira.chief.places.spaces

// The actions that ask each time rather than being allowed outright.
val ASKS_EACH_TIME_ROWS: Set<String> = setOf("start_work", "send", "spend_delete_access")

// Which of the space's people may ask.
val ASKERS: List<Pair<String, String>> = listOf(
    "member" to "Someone here",
    "member_agent" to "Their agent, on its own",
    "guest" to "A guest",
)

// The actions that may be asked for, each with its label.
val ACTIONS: List<Pair<String, String>> = listOf(
    "question" to "A question",
    "calendar" to "Check your calendar",
    "mail" to "Read your mail",
    "calendar_add" to "Add or change a calendar entry",
    "save_file" to "Save a file",
    "start_work" to "Start work",
    "send" to "Send mail as you",
    "delete" to "Delete something",
    "spend" to "Spend money",
    "give_access" to "Give someone access",
    "work_status" to "See what your agents are doing",
    "use_caps" to "Use a cap here",
)
