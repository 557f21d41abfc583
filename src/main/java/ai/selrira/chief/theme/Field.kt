/*
 * Draws the theme's text input and a secret input built on top of it. ChiefField wraps
 * BasicTextField. It reads the palette from Chief.colors and tracks focus through a remembered
 * interaction source so that the decoration box can recolor its border. Each edit goes through the
 * caller's callback, and only failures that Boundary contains are caught. ChiefSecretField keeps
 * its own visibility flag, passes its inverse to ChiefField as the secret switch, and places a
 * button that flips the flag. The caller owns the text: both functions only show the value they
 * are given and report edits.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The theme's text field: the palette's colors, the medium corner radius and a border that
 * takes the focus color while focused.
 */
@Composable
fun ChiefField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    password: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    strong: Boolean = false,
    style: TypeStyle = ChiefType.body.at(15f),
    leading: (@Composable () -> Unit)? = null,
    label: String? = null,
    secret: Boolean = false,
) {
    // Password bullets and secret dots exclude each other.
    pre(!password || !secret) { "a login's password or a secret's dots, not both" }
    val colors = Chief.colors
    // Remembered so the same source survives recomposition, because collectIsFocusedAsState
    // observes only the interactions of this one instance.
    val interaction = remember { MutableInteractionSource() }
    // Focus changes recompose the decoration box, which is where the border color is picked.
    val focused by interaction.collectIsFocusedAsState()
    // The background and the border share one shape, so the fill and the outline follow the same
    // corners.
    val shape = RoundedCornerShape(Tokens.Radius.md)
    BasicTextField(
        value = value,
        // A failure the boundary owns ends the work; anything else is rethrown.
        onValueChange = { next ->
            try {
                // The field shows only the value passed in, so if the callback does not store
                // next, the shown text stays as it was.
                onValueChange(next)
            } catch (e: Throwable) {
                // Failures outside the boundary reach the caller unchanged.
                if (!Boundary.contains(e)) throw e
                // The edit is dropped here, since nothing in this branch passes next on.
                Boundary.workEnded()
            }
        },
        // Announced by its label, or by the placeholder when it has none.
        modifier = modifier.semantics {
            contentDescription = label ?: placeholder
        },
        singleLine = singleLine,
        textStyle = style.text.copy(color = colors.text),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = when {
            // The when checks password first, and with both flags false the text shows as typed.
            password -> PasswordVisualTransformation()
            secret -> SecretDots
            else -> VisualTransformation.None
        },
        interactionSource = interaction,
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner ->
            // The border takes the focus color while focused; a strong field is drawn heavier.
            val border = when {
                // Focus is checked first, so a focused strong field shows the focus color instead
                // of the control color, while strong still sets its heavier border width and
                // taller minimum height.
                focused -> colors.focus
                strong -> colors.control
                else -> colors.lineStrong
            }
            Box(
                modifier = Modifier
                    .heightIn(min = if (strong) Tokens.Size.control else 40.dp)
                    .background(colors.surface, shape)
                    .border(if (strong) Tokens.Border.strong else Tokens.Border.hairline, border, shape)
                    .padding(horizontal = Tokens.Space.s3, vertical = 10.dp),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
            ) {
                if (leading == null) {
                    // Drawn before inner so the typed text lies over it; it appears only while
                    // value is empty and is skipped when the placeholder is empty too.
                    if (value.isEmpty() && placeholder.isNotEmpty()) ChiefText(placeholder, style, colors.textMuted, maxLines = 1)
                    inner()
                } else {
                    // A leading mark sits ahead of the text.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
                    ) {
                        leading()
                        // Weight 1f gives the text all the width left after the leading mark, so
                        // long text cannot push the mark out of the row.
                        Box(Modifier.weight(1f), contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart) {
                            if (value.isEmpty() && placeholder.isNotEmpty()) ChiefText(placeholder, style, colors.textMuted, maxLines = 1)
                            inner()
                        }
                    }
                }
            }
        },
    )
}

/**
 * A secret field, hidden by default, with a Show or Hide button beside it.
 */
@Composable
fun ChiefSecretField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    label: String,
    modifier: Modifier = Modifier,
    uri: Boolean = false,
    strong: Boolean = false,
) {
    // The label names both the field and its toggle, so it may not be blank.
    pre(label.isNotBlank()) { "a secret's field is named" }
    // Starts hidden; remember keeps the choice across recompositions, but it resets if the field
    // leaves composition.
    var visible by remember { mutableStateOf(false) }
    // The name is the action the button will take: Show while the text is hidden, Hide while it is
    // visible.
    val name = if (visible) "Hide" else "Show"
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only secret is set, never password, so ChiefField's precondition holds. Autocorrect and
        // capitalization are off so the typed secret is not altered; uri picks the URI keyboard,
        // otherwise ASCII.
        ChiefField(
            value = value,
            onValueChange = onChange,
            placeholder = placeholder,
            modifier = Modifier.weight(1f),
            label = label,
            secret = !visible,
            strong = strong,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, capitalization = KeyboardCapitalization.None, keyboardType = if (uri) KeyboardType.Uri else KeyboardType.Ascii),
        )
        ChiefButton(
            onClick = { visible = !visible },
            kind = ButtonKind.SECONDARY,
            true,
            modifier = Modifier.semantics {
                // For example, with the label "API key" and the text hidden, the button reads
                // "Show API key".
                contentDescription = "$name $label"
            },
        ) { ButtonText(name) }
    }
}
