package ai.selrira.chief.client.places

/** A line left out, by id and text. */
class DroppedLine(val lineId: String, val text: String)
