/*
 * Bundles an Edit with an AgentSetupReview; equality compares both fields.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview

data class Editing(val kind: Edit, val review: AgentSetupReview)
