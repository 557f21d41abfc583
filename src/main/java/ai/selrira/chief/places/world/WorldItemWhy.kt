/*
 * Shows one evidence link for each entry.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldEvidence
import ai.selrira.chief.theme.ManageLink

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun WorldItemWhy(why: List<WorldEvidence>, scope: CoroutineScope, model: WorldModel) {
    // Each tap launches its own coroutine in the caller's scope to open that entry's handle.
    why.forEach { evidence -> ManageLink("Open the evidence ›") { scope.launch { model.openEvidence(evidence.handle) } } }
}
