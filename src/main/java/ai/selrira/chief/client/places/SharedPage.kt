package ai.selrira.chief.client.places

/** An original, as one page. */
data class SharedPage(val found: Boolean, val text: String, val next: String?)
