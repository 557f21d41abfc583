package ai.selrira.chief.client.places

/** A session to continue: its context, its harness and, if known, its folder. */
data class AddSession(val contextId: String, val harness: String, val folder: String?)
