package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ComponentsKt
import ai.selrira.chief.theme.IconsKt
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content of the back button that returns to the space list: a small back icon in the secondary
 * text colour, followed by the "Spaces" label.
 */
class ShareBackButtonContent(
    val colors: Palette,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        row: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing here reads row, so when no change is flagged and the composer may skip, the
        // earlier output stands.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1009498862, changed, -1, "ai.selrira.chief.places.memory.ShareProjectSheet.<anonymous>.<anonymous>.<anonymous> (ShareProject.kt:253)")
            }
            IconsKt.ChiefIconView_3MZ6nm0(
                ChiefIcon.BACK,
                colors.textSecondary,
                Tokens.Size.iconSmall,
                0f,
                null,
                composer,
                6,
                24,
            )
            ComponentsKt.ButtonText("Spaces", composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
