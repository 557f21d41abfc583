package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem

/** A board item in the stream, maybe nested. */
class StreamRow(val item: BoardItem, val nested: Boolean)
