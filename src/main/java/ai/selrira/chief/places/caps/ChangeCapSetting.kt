/*
 * Passes an item and a CapChange straight to model.change, returning its result.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapChange

suspend fun changeCapSetting(model: CapsModel, item: CapItem, change: CapChange) = model.change(item, change)
