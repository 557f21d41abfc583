/*
 * Lists an item's connections as rows, or shows a coverage notice when there are none.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldConnection
import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.ManageList

import androidx.compose.runtime.Composable

@Composable
fun WorldItemLinks(links: List<WorldConnection>, item: WorldItem, title: (String) -> String, model: WorldModel) {
    if (links.isEmpty()) CardEmptyLine("No connection in what Chief has read. Coverage may be incomplete.") else {
        // Every row is checked against this same item to pick its far end.
        ManageList(links) { link -> WorldItemLink(link, item, title, model) }
    }
}
