package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * One member read from the overview: the ref it is sent by, the computer behind it when
 * there is one, and what kind it is.
 */
class RowMember(
    val ref: String,
    val deviceId: String?,
    val kind: RowKind,
) {
    /** A computer or a phone with a device id signs out on its own. */
    val signsOut: Boolean get() = deviceId != null && (kind == RowKind.COMPUTER || kind == RowKind.PHONE)

    companion object {
        fun of(value: JsonElement): RowMember? {
            // Without a readable ref the member is dropped, while a missing device id only leaves
            // deviceId null, so that member never signs out.
            val ref = OverviewRead.id(value["ref"]) ?: return null
            return RowMember(ref, OverviewRead.id(value["deviceId"]), RowKind.of(value["kind"].string))
        }
    }
}
