package ai.selrira.chief.places.world

import androidx.compose.ui.unit.Dp

// Reports the map insets: the side chrome on both sides and the bottom sheet's height.
fun worldAtlasInsets(host: WorldMapHost, right: Double, left: Double, stop: WorldSheetStop, room: Dp) {
    // Values are rounded half up to whole units: 12.5 becomes 13, and 12.4 becomes 12.
    host.insets(WorldInsets.of(0.0, Math.round(right).toDouble(), 0.0, Math.round(left).toDouble(), Math.round(worldSheetHeight(stop, room).value.toDouble()).toDouble()))
}
