/*
 * Records a placeholder-opening mark with HeroPerf and does nothing else.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.diagnostics.HeroPerf

internal suspend fun placeholderOpening() {
    HeroPerf.mark("placeholder-opening")
}
