package ai.selrira.chief.places.spaces

/** Where one conversation stands in the people tree: on it, waiting on someone, or quiet. */
enum class TreeStatus { WORKING, WAITING, QUIET }
