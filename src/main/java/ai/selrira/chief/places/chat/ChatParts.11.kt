package ai.selrira.chief.places.chat

import ai.selrira.chief.diagnostics.HeroPerf
import ai.selrira.chief.guard.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

// Patient placeholder: hides its content until a short delay has passed, then reports the mark.
@Composable
fun ChatPatient(mark: String, content: @Composable () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(1_000)
        shown = true
        // Marked once shown flips, before the content's first composition.
        HeroPerf.mark(mark)
    }
    // Until then the content is not composed at all, so none of its effects run.
    if (shown) content()
}
