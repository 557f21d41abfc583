/*
 * Puts a single security row back for the space through the security model.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityRow

suspend fun putBackSettingRow(security: SpaceSecurityModel, space: String, row: SecurityRow) {
    security.putBack(space, row)
}
