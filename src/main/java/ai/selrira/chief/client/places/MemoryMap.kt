package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/**
 * `matches` needs the whole string: exactly 64 characters from 0-9 and a-f, with no uppercase.
 */
internal val MAP_HEX64: Regex = Regex("^[0-9a-f]{64}$")

/** The memory map reads, over this API's tool client. */
val ChiefApi.memoryMap: MemoryMapApi get() = MemoryMapApi(tools)
