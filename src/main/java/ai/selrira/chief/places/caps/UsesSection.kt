/*
 * Shows the model's uses part in one of three forms: the list of use rows once it is ready, a
 * warning note carrying the error's message if reading failed, and a reading line otherwise; every
 * row opens Activity when tapped.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

/** A made cap's latest uses, newest first; each opens Activity. [owner] is the person's own name. */
@Composable
internal fun UsesSection(model: CapsModel, owner: String?) {
    // Read during composition, because a composition local cannot be read inside the row's click
    // lambda.
    val openPlace = LocalOpenPlace.current
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        Eyebrow("Uses")
        // Any state other than Ready or Failed, such as one still loading, falls to the reading
        // line.
        when (val uses = model.uses) {
            is CapsPart.Ready ->
                if (uses.ready.isEmpty()) {
                    ChiefText("Nobody has used it yet.", ChiefType.small, Chief.colors.textSecondary)
                } else {
                    // Only the final row gets true for its last flag; with three uses, only index
                    // 2 does.
                    uses.ready.forEachIndexed { index, event ->
                        CapUseRow(event, owner, index == uses.ready.lastIndex) { openPlace(Place.ACTIVITY) }
                    }
                }
            is CapsPart.Failed -> CapsNote(NoteTone.WARNING, "Its uses couldn't be read. ${uses.error.message}")
            else -> CapsReading("Reading its uses…")
        }
    }
}
