package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityRow

/**
 * The on value is ignored whenever asking is non-null, because only cancelRow runs.
 */
suspend fun flipSettingRow(
    asking: SecurityRowAsk?,
    security: SpaceSecurityModel,
    space: String,
    row: SecurityRow,
    on: Boolean,
) {
    // While a row is asking for confirmation, the toggle cancels the ask instead of flipping.
    if (asking != null) security.cancelRow() else security.flip(space, row, on)
}
