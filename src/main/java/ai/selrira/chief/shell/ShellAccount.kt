package ai.selrira.chief.shell

/** The signed-in person, and what the Account menu can do with them. */
class ShellAccount(
    val person: ShellPerson,
    val items: List<ShellMenuItem>,
    val changePhoto: (() -> Unit)?,
    val openSettings: (() -> Unit)?,
)
