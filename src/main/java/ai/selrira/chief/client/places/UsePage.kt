package ai.selrira.chief.client.places

/** One page of uses, newest first. */
typealias UsePage = List<UseEvent>
