/*
 * Provides row-slot content whose label text comes from the phone sign-in request's
 * `confirmLabel`, drawn in the accent text color.
 */
package ai.selrira.chief.app

import ai.selrira.chief.session.PhoneSignInRequest
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PhoneSignInConfirmLabel(
    private val request: PhoneSignInRequest,
    private val colors: Palette,
) : @Composable RowScope.() -> Unit {
    @Composable
    override operator fun invoke(itInvokeArg: RowScope) {
        Text(
            text = request.confirmLabel,
            color = colors.accentText,
        )
    }
}
