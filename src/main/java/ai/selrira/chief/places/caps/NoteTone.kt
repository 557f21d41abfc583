package ai.selrira.chief.places.caps

/** The tone of a caps note: what its colour and icon say. */
enum class NoteTone { SUCCESS, INFO, WARNING, DANGER }
