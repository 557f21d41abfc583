package ai.selrira.chief.places.chat

import ai.selrira.chief.shell.Place

import androidx.compose.runtime.Composable

// A quiet link that opens the Waiting place, where held questions are answered.
@Composable
private fun ChatWorkCardAnswerLink(openPlace: (Place) -> Unit) {
  // This only switches to the Waiting place; no question is passed along.
  QuietLink(
    proxima = true,
    text = "Answer on Waiting on you",
    onClick = { openPlace(Place.WAITING) },
  )
}
