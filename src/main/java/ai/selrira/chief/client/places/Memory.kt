package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/** This client's memory place, over its tools. */
val ChiefApi.memory: MemoryApi get() = MemoryApi(tools)
