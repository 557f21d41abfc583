package ai.selrira.chief.places.agents

/** Which part of an app's reach is shown: its rows, the limit chooser, or giving it all. */
enum class ReachPart { ROWS, LIMIT, WIDEN }
