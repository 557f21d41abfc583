package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/** `api.stream`: the stream calls over this api's tools. */
val ChiefApi.stream: StreamApi get() = StreamApi(tools)
