/*
 * Maps a key press to a digit from 1 to 9 by looking its key up in two nine-key lists, the top row
 * first and then the number pad; any other event gives null.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.type

/**
 * Which digit, 1 to 9, a key press stands for.
 */
internal object CardKeys {
    /**
     * Index i holds the key for digit i + 1, so the order of this list matters.
     */
    private val row = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)

    /**
     * Same index-to-digit layout as row, so a pad key and its row twin give the same digit.
     */
    private val pad = listOf(
        Key.NumPad1,
        Key.NumPad2,
        Key.NumPad3,
        Key.NumPad4,
        Key.NumPad5,
        Key.NumPad6,
        Key.NumPad7,
        Key.NumPad8,
        Key.NumPad9,
    )

    /** The digit of an unmodified key-down on the number row or the number pad, else null. */
    fun number(event: KeyEvent): Int? {
        // A key-up, or a press with Ctrl, Alt or Meta held, yields null.
        val counted = event.type == KeyEventType.KeyDown && !event.isCtrlPressed && !event.isAltPressed && !event.isMetaPressed
        if (!counted) {
            return null
        }
        // indexOf gives -1 for a missing key, which takeIf turns into null; for example,
        // Key.NumPad3 is absent from row, sits at index 2 in pad, and inc makes it 3.
        val digit = (row.indexOf(event.key).takeIf { it >= 0 } ?: pad.indexOf(event.key).takeIf { it >= 0 } ?: return null).inc()
        check(ContractKind.POSTCONDITION, digit in 1..9) { "a number from 1 to 9" }
        return digit
    }
}
