package ai.selrira.chief.places.spaces

/** Gives no saved name for any space. */
val savedName: (String) -> String? = { null }
