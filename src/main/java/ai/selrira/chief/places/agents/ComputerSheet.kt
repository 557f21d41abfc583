package ai.selrira.chief.places.agents

/** The sheet open over a computer's page, if any. */
enum class ComputerSheet { NONE, PAUSE, PERMISSIONS, RENAME, RENAME_CHIEF, WORK }
