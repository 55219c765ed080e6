// Stand-in for AtomicXCore's HybridBridge, its bridge to the live-streaming cloud, which can't be had
// here: it keeps the subscriptions, answers each API call from its request, and emit plays the cloud
// pushing an event.
package io.trtc.tuikit.atomicxcore.hybridapi.bridge

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class HybridBridge(val context: Context, private val onEvent: (String, String) -> Unit) {
    /** The options JSON of each open subscription. */
    val listeners = mutableListOf<String>()

    fun addListener(options: String) { listeners.add(options) }

    // A subscription is the same whichever of its listeners asks.
    fun removeListener(options: String) {
        val removed = subscription(options)
        listeners.removeIf { subscription(it) == removed }
    }

    private fun subscription(options: String) = JsonParser.parseString(options).asJsonObject.apply { remove("listenerID") }

    fun callAPI(options: String, callback: (String) -> Unit) {
        val api = runCatching { JsonParser.parseString(options).asJsonObject.get("api").asString }.getOrNull()
        val reply = JsonObject()
        reply.addProperty("code", if (api == null) -1 else 0)
        reply.addProperty("api", api)
        callback(reply.toString())
    }

    fun emit(eventKey: String, eventData: String) = onEvent(eventKey, eventData)
}
