package ai.selrira.chief.client.places

/** An input a try can't send: the [field] it concerns and what is wrong, in words. */
class TryInputProblem(val field: String, override val message: String) : Exception(message)
