/*
 * Holds seven values and runs one body with them when called with a composer and a changed value.
 */
package ai.selrira.chief.places.world

import androidx.compose.runtime.Composer

// Binds the map host and sheet values to the composable body.
class WorldPlaceLambda45(
    private val host: WorldMapHost,
    private val stop: WorldSheetStop,
    private val callback: (Any?) -> Any?,
    private val flag: Boolean,
    private val content: (Any?, Any?) -> Any?,
    private val extra: (Any?, Any?) -> Any?,
    private val bits: Int,
) : (Any?, Any?) -> Any {
    /**
     * Both arguments are cast, so a non-Composer or non-Int argument throws ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any =
        worldPlaceLambda45(host, stop, callback, flag, content, extra, bits, composer as Composer, changed as Int)
}
