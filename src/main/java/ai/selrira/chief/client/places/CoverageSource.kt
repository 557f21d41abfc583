package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getInt
import ai.selrira.chief.client.getString

import kotlinx.serialization.json.JsonElement

/** One source in a [Coverage]. */
class CoverageSource(
    /** The source's name, from "source", else "name", else "unknown". */
    val sourceName: String,
    val key: String?,
    val originals: Int?,
    val through: String?,
    val arriving: Boolean?,
) {
    companion object {
        /**
         * Only the name has a default; every other field is passed on as its reader returns it,
         * null included.
         */
        fun of(value: JsonElement): CoverageSource = CoverageSource(
            sourceName = value.get("source").getString()
                ?: value.get("name").getString()
                ?: "unknown",
            key = value.get("key").getString(),
            originals = value.get("originals").getInt(),
            through = value.get("through").getString(),
            arriving = value.get("arriving").getBool(),
        )
    }
}
