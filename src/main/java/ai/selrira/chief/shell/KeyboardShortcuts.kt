package ai.selrira.chief.shell

import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.KeyboardShortcutInfo
import androidx.annotation.RequiresApi

/**
 * The keyboard, as data rather than as a row of if-statements in a view.
 *
 * The key, the label the overlay shows, the group it sits under and the action it runs are one record,
 * and the record is checked so that no key is claimed twice.
 *
 * Dependency: android.view.KeyEvent for the key codes and the event it answers.
 * Domains: the modifier lives here and nowhere else.
 */
object KeyboardShortcuts {

    /** Every shortcut is Ctrl plus its key. */
    private const val MODIFIER = KeyEvent.META_CTRL_ON

    /**
     * What a key does. A closed set of values that compare by value.
     */
    sealed interface Action {
        /** Goes to a place. */
        data class Show(val place: Place) : Action
        data object Find : Action
        data object Thread : Action
        data object List : Action
    }

    /**
     * One keyboard answer. The label says what the key does rather than which key it is, and is always
     * shown as Ctrl plus the key.
     */
    data class Shortcut(
        val keyCode: Int,
        val label: String,
        val group: String,
        val action: Action,
    )

    val all: List<Shortcut> = listOf(
        Shortcut(KeyEvent.KEYCODE_1, "Conversations", "Getting around", Action.Show(Place.CONVERSATIONS)),
        Shortcut(KeyEvent.KEYCODE_2, "Manage", "Getting around", Action.Show(Place.MANAGE)),
        Shortcut(KeyEvent.KEYCODE_F, "Find in this conversation", "Reading", Action.Find),
        Shortcut(KeyEvent.KEYCODE_PERIOD, "Close or reopen the thread", "Reading", Action.Thread),
        Shortcut(KeyEvent.KEYCODE_SLASH, "Keyboard shortcuts", "Window", Action.List),
    )

    init {
        val codes = all.map { it.keyCode }
        /**
         * This runs on first use of the object. A duplicate key fails here instead of the later
         * entry never answering in the lookup below.
         */
        invariant(codes.toSet().size == codes.size) { "each key once" }
    }

    /**
     * What answers Ctrl plus the key, if anything, and nothing when another modifier is involved.
     *
     * Ctrl must be held alone: Alt, Shift or Meta alongside it means no shortcut answers.
     */
    fun answering(event: KeyEvent): Shortcut? {
        // The key-up of the same press returns null, so an action runs once per press.
        if (event.action != KeyEvent.ACTION_DOWN) return null
        // A held key repeats; only the first press counts.
        if (event.repeatCount != 0) return null
        // Flags are checked one by one rather than matching the meta state to MODIFIER, so left or
        // right Ctrl both count and Caps Lock or Num Lock being on does not block a shortcut.
        val held = event.isCtrlPressed &&
            !event.isAltPressed &&
            !event.isShiftPressed &&
            !event.isMetaPressed
        return if (!held) null else all.firstOrNull { it.keyCode == event.keyCode }
    }

    /**
     * The shortcuts for the system overlay, grouped in the order their groups first appear.
     */
    @RequiresApi(24)
    fun groups(): List<KeyboardShortcutGroup> {
        // distinct keeps first-seen order. Here that gives Getting around (2), Reading (2), Window
        // (1).
        val groups = all.map { it.group }.distinct().map { group ->
            KeyboardShortcutGroup(
                group,
                all.filter { it.group == group }
                    .map { KeyboardShortcutInfo(it.label, it.keyCode, MODIFIER) },
            )
        }
        // Each shortcut sits in exactly one group, so the counts add up to 5.
        post(groups.sumOf { it.items.size } == all.size) { "every shortcut listed once" }
        return groups
    }
}
