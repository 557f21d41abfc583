package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.GalleryCard

import androidx.compose.runtime.Composable

/** One example card; using it hands on the card's id. */
@Composable
fun ExampleGroupCard(
  card: GalleryCard,
  working: Boolean,
  use: (String) -> Unit,
  preview: (GalleryCard) -> Unit,
) =
  ExampleRow(
    card,
    working,
    { use(card.id) },
    preview,
  )
