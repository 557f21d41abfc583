package ai.selrira.chief.theme

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows what is typed as dots. A character becomes one dot, so the field
 * keeps its length and each offset maps to itself.
 */
object SecretDots : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Identity mapping holds only because each character yields exactly one dot; empty text
        // yields an empty mask.
        val masked = TransformedText(
            AnnotatedString("•".repeat(text.length)),
            OffsetMapping.Identity,
        )
        // This guards the one-to-one length if the mask ever changes.
        check(ContractKind.POSTCONDITION, masked.text.length == text.length) {
            "a dot for each character, so each offset maps to itself"
        }
        return masked
    }
}
