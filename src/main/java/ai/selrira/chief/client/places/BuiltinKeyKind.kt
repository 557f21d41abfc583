package ai.selrira.chief.client.places

/** A built-in connection on a computer: a folder or a shell. */
enum class BuiltinKeyKind(val wire: String) {
    FOLDER("folder"),
    SHELL("shell");
}
