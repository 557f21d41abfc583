package ai.selrira.chief.client.places

/** A collapsed group of rows under a title. */
data class AddFold(val title: String, val rows: List<AddRow>)
