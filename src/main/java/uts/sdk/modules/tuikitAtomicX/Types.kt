package uts.sdk.modules.tuikitAtomicX

import io.dcloud.uts.UTSJSONObject

/** Takes a native live event: its key and its data. */
fun interface NativeLiveListener {
    fun onEvent(key: String, data: String)
}

class ILiveListener(val callback: (String) -> Unit)

class HybridListenerOptions(
    val type: String?, val store: String, val name: String, val roomID: String?,
    val listenerID: String?, val params: UTSJSONObject?
)

class HybridCallOptions(val api: String, val params: UTSJSONObject?)

// What the JS side hands in has the same fields.
typealias HybridListenerOptionsJSONObject = HybridListenerOptions
typealias HybridCallOptionsJSONObject = HybridCallOptions
