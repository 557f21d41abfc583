/*
 * Captures every argument of a fields-form call as properties and, when invoked with a Composer
 * and an Int, hands them unchanged to restartFieldsForm along with those two values.
 */
package ai.selrira.chief.places.memory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs the fields form content again with the arguments it was first called with.
 */
class FieldsFormRestart(
    val title: String,
    val onTitleChange: (String) -> Unit,
    val subtitle: String,
    val onSubtitleChange: (String) -> Unit,
    val hint: String,
    val onHintChange: (String) -> Unit,
    val body: String,
    val onBodyChange: (String) -> Unit,
    val tag: String,
    val placeholder: String,
    val error: String?,
    val supporting: String?,
    val content: @Composable () -> Unit,
    val mask1: Int,
    val mask2: Int,
    val mask3: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, so their order must match restartFieldsForm's parameter list,
        // with title through mask3 first and the composer and changed value last.
        restartFieldsForm(
            title, onTitleChange, subtitle, onSubtitleChange, hint, onHintChange, body,
            onBodyChange, tag, placeholder, error, supporting, content, mask1, mask2, mask3, composer, changed,
        )
    }
}
