/*
 * Hands the evidence's handle to the model to open it.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldEvidence

suspend fun openLinkEvidence(model: WorldModel, evidence: WorldEvidence) { model.openEvidence(evidence.handle) }
