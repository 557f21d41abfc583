package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectShareSpace
import ai.selrira.chief.theme.ManageKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one entry of the space list. A null space stands for the "New space" row, and any other
 * value is an existing space that can be picked.
 */
class ShareSpaceRowContent(
    val working: MutableState<Boolean>,
    val newSpace: () -> Unit,
    val pick: (ProjectShareSpace) -> Unit,
) : Function3<ProjectShareSpace?, Composer, Int, Unit> {
    override fun invoke(
        space: ProjectShareSpace?,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // Records whether space changed, comparing by instance when the 0x8 bit is set, so the
        // remembered click handlers below are rebuilt only when needed.
        if (dirty and 0x6 == 0) {
            dirty = dirty or if (if (dirty and 0x8 == 0) composer.changed(space) else composer.changedInstance(space)) 4 else 2
        }
        // Keeps the previous output only when no input change is flagged and the composer allows
        // skipping.
        if (dirty and 0x13 == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-270163087, dirty, -1, "ai.selrira.chief.places.memory.ShareProjectSheet.<anonymous>.<anonymous>.<anonymous> (ShareProject.kt:237)")
            }
            if (space == null) {
                composer.startReplaceGroup(-577752468)
                val leading = `ComposableSingletons$ShareProjectKt`.INSTANCE.`getLambda_1$app_release`()
                val trailing = `ComposableSingletons$ShareProjectKt`.INSTANCE.`getLambda_2$app_release`()
                composer.startReplaceGroup(-1681200260)
                // The handler captures working and newSpace, so a change to either must replace
                // the remembered handler.
                val workingChanged = composer.changed(working)
                val newSpaceChanged = composer.changed(newSpace)
                val invalid = workingChanged or newSpaceChanged
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    // Ignore taps while a share request is running
                    onClick = { if (!working.value) newSpace() }
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                ManageKt.ManageRow_SeIR_3g(
                    "New space",
                    null,
                    null,
                    leading,
                    trailing,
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
                    onClick as () -> Unit,
                    composer,
                    27654,
                    0,
                    131046
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-577534166)
                // Only existing spaces get a detail line; the New space row passes null in this
                // slot.
                val title = space.name
                val detail = space.line
                val leading = `ComposableSingletons$ShareProjectKt`.INSTANCE.`getLambda_3$app_release`()
                val trailing = `ComposableSingletons$ShareProjectKt`.INSTANCE.`getLambda_4$app_release`()
                composer.startReplaceGroup(-1681192691)
                val pickChanged = composer.changed(pick)
                // Rebuild when space or pick changes; otherwise a reused row would keep picking
                // the space it showed before.
                val invalid = (dirty and 0xe == 0x4 || dirty and 0x8 != 0 && composer.changedInstance(space)) or pickChanged
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = { pick(space) }
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                ManageKt.ManageRow_SeIR_3g(
                    title,
                    detail,
                    null,
                    leading,
                    trailing,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    0f,
                    1,
                    0,
                    null,
                    null,
                    null,
                    onClick as () -> Unit,
                    composer,
                    27648,
                    384,
                    126948
                )
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
