/*
 * Shows a program's read state from the builder model: a read program gets its view, an optional
 * proxy switch, an edit-as-new button and version tools, while a failure or pending read shows a
 * note. Mono draws selectable monospaced text.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable

/** The program once read, with its proxy switch when [manage] is set, an edit-as-new button and the version tools. */
@Composable
fun ProgramBody(
    model: CapBuilderModel,
    api: BuilderApi,
    manage: Boolean,
    onEditNew: () -> Unit,
) {
    // Binding model.program to a local val lets each branch smart-cast it.
    when (val p = model.program) {
        is CapsPart.Ready -> {
            ProgramView(p.ready)
            // The switch needs both manage and a non-null proxyId.
            if (manage) p.ready.proxyId?.let { ProxySwitch(model, api, it) }
            ChiefButton(
                {
                    model.editAsNew(p.ready)
                    // The model is primed with the program before the caller's callback runs; the
                    // button stays disabled while model.working is non-null.
                    onEditNew()
                },
                ButtonKind.SECONDARY,
                true,
                enabled = model.working == null,
            ) {
                ChiefText("Edit as a new one")
            }
            VersionTools(model, api)
        }
        is CapsPart.Failed -> CapsNote(NoteTone.WARNING, "Its program couldn't be read. ${p.error.message}")
        else -> CapsReading("Reading its program…")
    }
}

@Composable
fun Mono(words: String) {
    // Lets the user select and copy the text.
    SelectionContainer {
        ChiefText(
            text = words,
            style = ChiefType.mono.at(12f),
            color = Chief.colors.text,
        )
    }
}
