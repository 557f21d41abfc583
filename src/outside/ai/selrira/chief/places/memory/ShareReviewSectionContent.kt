package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectShareReview
import ai.selrira.chief.theme.ManageKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lists what sharing includes and what stays private. The code and knowledge rows are derived from
 * the kept review.
 */
class ShareReviewSectionContent(
    val kept: ProjectShareReview,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        section: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1369530033, changed, -1, "ai.selrira.chief.places.memory.ShareProjectSheet.<anonymous>.<anonymous>.<anonymous> (ShareProject.kt:269)")
            }
            // The indices 0, 1 and 2 select the three rows in the when below. Adding a row needs
            // both a new index here and a matching branch.
            ManageKt.ManageList(
                listOf(0, 1, 2),
                null,
                null,
                rememberComposableLambda(1196707765, true, { index: Int, row: Composer, rowChanged: Int ->
                    var dirty = rowChanged
                    // Each row checks its own index for changes, so a row is redrawn only when its
                    // index differs from the last pass.
                    if ((dirty and 6) == 0) {
                        dirty = dirty or if (row.changed(index)) 4 else 2
                    }
                    if ((dirty and 19) == 18 && row.skipping) {
                        row.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) {
                            traceEventStart(1196707765, dirty, -1, "ai.selrira.chief.places.memory.ShareProjectSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ShareProject.kt:270)")
                        }
                        // else catches index 2 and any higher index, so every index past 1 draws
                        // the secrets row.
                        when (index) {
                            0 -> {
                                row.startReplaceGroup(-221144549)
                                val leading = `ComposableSingletons$ShareProjectKt`.INSTANCE.`getLambda_6$app_release`()
                                // The detail text for the code row comes from codeLine, which is
                                // given the whole review.
                                ManageKt.ManageRow_SeIR_3g(
                                    "Its code",
                                    ShareProjectWords.codeLine(kept),
                                    null,
                                    leading,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    false,
                                    false,
                                    0f,
                                    0,
                                    0,
                                    null,
                                    null,
                                    null,
                                    null,
                                    row,
                                    3078,
                                    0,
                                    262132
                                )
                                row.endReplaceGroup()
                            }

                            1 -> {
                                row.startReplaceGroup(-221139347)
                                val leading = `ComposableSingletons$ShareProjectKt`.INSTANCE.`getLambda_7$app_release`()
                                // The title names the project through knows. The fixed detail text
                                // states that private notes are left out.
                                ManageKt.ManageRow_SeIR_3g(
                                    ShareProjectWords.knows(kept.projectName),
                                    "From your sources · private notes left out",
                                    null,
                                    leading,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    false,
                                    false,
                                    0f,
                                    0,
                                    0,
                                    null,
                                    null,
                                    null,
                                    null,
                                    row,
                                    3120,
                                    0,
                                    262132
                                )
                                row.endReplaceGroup()
                            }

                            else -> {
                                row.startReplaceGroup(-221133511)
                                val leading = `ComposableSingletons$ShareProjectKt`.INSTANCE.`getLambda_8$app_release`()
                                // Fixed text that does not depend on the review: sessions, .env
                                // files, keys and credentials are described as never shared.
                                ManageKt.ManageRow_SeIR_3g(
                                    "Your sessions and secrets",
                                    "Never shared · .env files, keys, credentials",
                                    null,
                                    leading,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    false,
                                    false,
                                    0f,
                                    0,
                                    0,
                                    null,
                                    null,
                                    null,
                                    null,
                                    row,
                                    3126,
                                    0,
                                    262132
                                )
                                row.endReplaceGroup()
                            }
                        }
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    }
                }, composer, 54),
                composer,
                3078,
                6,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
