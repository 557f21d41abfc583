package ai.selrira.chief.places.agents

import ai.selrira.chief.places.PlaceGlyph
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

/** Laptop place glyph. */
val LaptopGlyph: @Composable () -> Unit = { PlaceGlyph(PlaceIcon.of(ChiefIcon.LAPTOP)) }
