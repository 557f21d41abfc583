package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.BuiltinKeyKind
import ai.selrira.chief.contract.pre

/**
 * The words a built-in key's sheet speaks: its title, its lines, its button, and the notes that
 * name the machine a shell key runs on and what was made.
 *
 * One table, so the copy reviews in one place.
 */
internal object BuiltinKeyWords {

    /** The folder key's bullets — what happens when it's used, in the order it happens. */
    val FOLDER_LINES = listOf(
        "The people you name list and read the files in the folders you chose",
        "Nothing else on that machine, and nothing of it goes into your memory",
        "Until you stop it here, which ends it at once",
    )

    /** The shell key's bullets, running commands first. */
    val SHELL_LINES = listOf(
        "The people you name ask to run a command; you see exactly what it is first",
        "It runs on that machine as you, starting in the folders you named",
        "Only while you keep it on there, in a terminal",
        "Until the days you set pass, or you stop it",
    )

    /** The shell key's note, naming the machine it runs on. */
    fun shellOn(machine: String): String {
        // The name must not be blank, since the note names the machine.
        pre(machine.isNotBlank()) { "a machine's name" }
        return "Runs commands on $machine as you. Asks before each one. The folder is where it starts, not a limit."
    }

    /**
     * The note for a key just made. The label must not be blank.
     */
    fun made(label: String): String {
        pre(label.isNotBlank()) { "what was made" }
        return "$label is on. Send this link to whoever it is for; it won't be shown again."
    }

    /**
     * Only SHELL gets shell wording. Any other kind gets the folder wording here, in lines and in
     * button, so all three stay matched.
     */
    fun title(kind: BuiltinKeyKind): String =
        if (kind == BuiltinKeyKind.SHELL) "Let someone run commands on your computer?"
        else "Let someone read a folder on your computer?"

    fun lines(kind: BuiltinKeyKind): List<String> =
        if (kind == BuiltinKeyKind.SHELL) SHELL_LINES else FOLDER_LINES

    fun button(kind: BuiltinKeyKind): String =
        if (kind == BuiltinKeyKind.SHELL) "Let them run commands" else "Let them read these folders"
}
