package ai.selrira.chief.places.agents

/** Which part of a computer's permissions sheet is shown. */
enum class PermissionsPart { LIST, SHARED, REACH, SANDBOX }
