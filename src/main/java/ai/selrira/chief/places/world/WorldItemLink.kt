package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldConnection
import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.theme.PageRow

import androidx.compose.runtime.Composable

@Composable
fun WorldItemLink(link: WorldConnection, item: WorldItem, title: (String) -> String, model: WorldModel) {
    // The row leads to the item at the other end of the connection.
    val to = if (link.from == item.id) link.to else link.from
    val text = title(to)
    // The detail keeps the stored direction, from then to, whichever end this item is.
    val detail = "${title(link.from)} ${link.label} ${title(link.to)} \u00b7 ${basis(link.provenance)}"
    PageRow(text, detail) { model.choose(to) }
}
