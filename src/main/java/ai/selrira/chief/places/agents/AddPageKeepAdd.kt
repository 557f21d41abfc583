package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AddChoices

/** Keeps the chosen add choices on the model. */
class AddPageKeepAdd(
    private val model: AgentsModel,
) : (AddChoices) -> Unit {
    /**
     * Passes the choices through unchanged; keeping them is keepAdd's job.
     */
    override fun invoke(choices: AddChoices) = model.keepAdd(choices)
}
