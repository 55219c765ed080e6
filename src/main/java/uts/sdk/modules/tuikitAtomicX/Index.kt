/*
 * Connects a script-facing layer to native live-streaming code through two separate event paths.
 * In the first, each event category has a listener map keyed by event key and a factory that
 * builds a NativeLiveListener; that listener passes each native event to every listener stored
 * under its key. In the second, callbacks are grouped in HybridListenerMap by a composite
 * store/name/createStoreParams key and then by listener ID, and the shared HybridBridge is
 * subscribed only when a key gets its first callback and unsubscribed when it loses its last. The
 * bridge's event handler rebuilds the same composite key to find the callbacks, and the *ByJs
 * wrappers adapt UTSCallback objects before they reach the bridge. The foreground service helpers
 * and the platform report use the same application context.
 */
package uts.sdk.modules.tuikitAtomicX

import android.content.Context

import com.trtc.tuikit.common.foregroundservice.VideoForegroundService

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.HybridBridge
import io.trtc.tuikit.atomicxcore.impl.common.DataReport

val TAG: String = "UTS-Event";
/**
 * Each category map is read only by its matching create...EventDispatcher: the key is the event
 * key a native event arrives with, and a key with no entry makes that dispatcher ignore the event.
 */
val giftListenerMap: Map<String, UTSArray<ILiveListener>> = Map()
val likeListenerMap: Map<String, UTSArray<ILiveListener>> = Map()
val audienceListenerMap: Map<String, UTSArray<ILiveListener>> = Map()
val liveListListenerMap: Map<String, UTSArray<ILiveListener>> = Map()
val liveSeatListenerMap: Map<String, UTSArray<ILiveListener>> = Map()
val coGuestHostListenerMap: Map<String, UTSArray<ILiveListener>> = Map()
val coGuestGuestListenerMap: Map<String, UTSArray<ILiveListener>> = Map()
val coHostListenerMap: Map<String, UTSArray<ILiveListener>> = Map()
val battleListenerMap: Map<String, UTSArray<ILiveListener>> = Map()

val STREAM_TAG = "LiveRenderView";
var liveID:Any="";
val SVGA_TAG = "SvgaPlayer";

/**
 * For each event, the returned listener looks up liveListListenerMap by the event key and invokes
 * each stored callback in list order with the unchanged data.
 */
fun createLiveListEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = liveListListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                // There is no try/catch here, so an exception from one callback skips the
                // listeners after it in the list.
                listener.callback.invoke(data);
            }
        }
    }
}

/**
 * Same lookup and fan-out as the live-list dispatcher, reading audienceListenerMap.
 */
fun createAudienceEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = audienceListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                listener.callback.invoke(data);
            }
        }
    }
}

/**
 * Same pattern, reading coHostListenerMap.
 */
fun createCoHostEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = coHostListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                listener.callback.invoke(data);
            }
        }
    }
}

/**
 * Same pattern, reading coGuestHostListenerMap.
 */
fun createCoGuestHostEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = coGuestHostListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                listener.callback.invoke(data);
            }
        }
    }
}


/**
 * Same pattern, reading coGuestGuestListenerMap.
 */
fun createCoGuestGuestEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = coGuestGuestListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                listener.callback.invoke(data);
            }
        }
    }
}

/**
 * Same pattern, reading giftListenerMap.
 */
fun createGiftEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = giftListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                listener.callback.invoke(data);
            }
        }
    }
}

/**
 * Same pattern, reading likeListenerMap.
 */
fun createLikeEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = likeListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                listener.callback.invoke(data);
            }
        }
    }
}

/**
 * Same pattern, reading battleListenerMap.
 */
fun createBattleEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = battleListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                listener.callback.invoke(data);
            }
        }
    }
}


/**
 * Same pattern, reading liveSeatListenerMap.
 */
fun createLiveSeatEventDispatcher(): NativeLiveListener {
    return NativeLiveListener { key, data ->
        val listeners = liveSeatListenerMap.get(key);
        if (listeners != null) {
            for (listener in listeners) {
                listener.callback.invoke(data);
            }
        }
    }
}

fun startForegroundService() {
    console.log("UTS-Live: startForegroundService");
    VideoForegroundService.start(context, "", "", 0)
}

fun stopForegroundService() {
    console.log("UTS-Live: stopForegroundService");
    VideoForegroundService.stop(context)
}

// Reports the UI platform once when the module is loaded.
val runBlock1: Unit = run { DataReport.reportUIPlatform(52) }


val RTC_TAG = "UTS-Login: ";
val LIVE_TAG = "UTS-Live: ";
val SEAT_TAG = "UTS-LiveSeat: ";
val AUDIENCE_TAG = "UTS-LiveAudience: ";
val GIFT_TAG = "UTS-Gift: ";
val DEVICE_TAG = "UTS-Device: ";
val COHOST_TAG = "UTS-CoHost: ";
val COGUEST_TAG = "UTS-CoGuest: ";
val BARRAGE_TAG = "UTS-Barrage: ";
val BEAUTY_TAG = "UTS-Beauty: ";
val AUDIOEFFECT_TAG = "UTS-AudioEffect: ";
val BATTLE_TAG = "UTS-Battle: ";
val SUMMARY_TAG = "UTS-Summary: ";
/**
 * Top-level initializers run in textual order, so this must stay above hybridBridge, which
 * receives it when it is constructed.
 */
val context: Context = UTSAndroid.getAppContext() as Context;
typealias HybridListenerCallback = (String) -> Unit;
/**
 * The outer key comes from genListenerKey and the inner key is the listener ID. addListener and
 * removeListener never leave an outer entry with an empty inner map.
 */
val HybridListenerMap: Map<String, Map<String, HybridListenerCallback>> = Map();
/**
 * For store "A", name "b" and id "x" this gives "A_b_x". A null id is written as "null", giving
 * "A_b_null".
 */
fun genListenerKey(store: String, name: String, id: String?): String {
    return "${store}_${name}_${id}"
}
// Routes each bridge event to every listener registered under the matching store key.
val hybridBridge = HybridBridge(context) { eventKey, eventData ->
    try {
        // eventKey is JSON for the subscription, not the payload. Missing store, name or
        // createStoreParams fall back to "", just as addListener does, so both sides build the
        // same composite key.
        val data: UTSJSONObject? = JSON.parse(eventKey);
        console.warn("addListener, data:",data);
        if (data != null) {
            var store = data.getString("store") ?: "";
            var name = data.getString("name") ?: ""
            var createStoreParams = "";
            val params = data.getJSON("params");
            if (params != null) {
                createStoreParams = params.getString("createStoreParams") ?: ""
            }
            val compositeKey = genListenerKey(store, name, createStoreParams)
            val cbMap:Map<String, HybridListenerCallback>? = HybridListenerMap.get(compositeKey)
            if (cbMap != null) {
                // The forEach lambda receives (value, key), so cb is the callback and listenerID
                // is its inner-map key. Each call has its own try, so one failing callback does
                // not stop the rest.
                cbMap.forEach({ cb, listenerID -> 
                    try {
                        cb(eventData)
                    } catch (e: Throwable) {
                        console.error("Error executing listener ${listenerID}:",e)
                    }
                })
            }
        }
    } catch (error: Throwable) {
        // A parse failure or any other error is only logged, and the event is dropped.
        console.error("parse eventData error", eventKey, eventData, error);
    }
}

/**
 * The params are serialized and parsed again only to read createStoreParams. Null params become
 * "{}", so the key part is "". A null listenerID becomes "default", so repeated registrations
 * without an ID replace each other.
 */
fun addListener(options: HybridListenerOptions, listener: HybridListenerCallback) {
    val paramsString = if (options.params != null) 
        JSON.stringify(options.params) else "{}"


    var createStoreParams = "";
    val paramsData = JSON.parse<UTSJSONObject>(paramsString);
    if(paramsData != null) {
        createStoreParams = paramsData.getString("createStoreParams") ?: "";
    }

    val storeKey = genListenerKey(options.store, options.name, createStoreParams)
    val storeListenerID = options.listenerID ?: "default";
    var isNewRegister = false;
    var listenerMap:Map<String, (String) -> Unit>? = HybridListenerMap.get(storeKey);
    if (listenerMap == null) {
        isNewRegister = true
        listenerMap = Map();
    }
    // Reusing an existing listener ID overwrites its callback without contacting the bridge again.
    listenerMap.set(storeListenerID, listener);
    HybridListenerMap.set(storeKey, listenerMap);

    // The bridge is subscribed only when the composite key gets its first callback. Later
    // registrations join the existing inner map.
    if (isNewRegister) {
        val optionStr = JSON.stringify(options)
        hybridBridge.addListener(optionStr)
    }
}

/**
 * Builds the same composite key and listener ID as addListener. An unknown key does nothing, and
 * an unknown ID leaves a non-empty map in place.
 */
fun removeListener(options: HybridListenerOptions) {
    val paramsString = if (options.params != null) 
        JSON.stringify(options.params) else "{}"
    
    var createStoreParams = "";
    val paramsData = JSON.parse<UTSJSONObject>(paramsString);
    if(paramsData != null) {
        createStoreParams = paramsData.getString("createStoreParams") ?: "";
    }
        
    val storeKey = genListenerKey(options.store, options.name, createStoreParams)
    val storeListenerID = options.listenerID ?: "default";
        
    val listenerMap = HybridListenerMap.get(storeKey);
    if (listenerMap != null) {
        listenerMap.delete(storeListenerID)
        // When the last callback is gone, the bridge is unsubscribed and the outer entry dropped,
        // so the next addListener for this key subscribes again.
        if (listenerMap.size() == 0) {
            val optionStr = JSON.stringify(options)
            hybridBridge.removeListener(optionStr)
            HybridListenerMap.delete(storeKey);
        }
    }
}


/**
 * Serializes the typed options for the bridge. callAPIV2 passes a string the caller has already
 * built. In both, the result reaches the callback as a string.
 */
fun callAPI(options: HybridCallOptions, callback: (String) -> Unit) {
    val optionsJsonStr = JSON.stringify(options);
    hybridBridge.callAPI(optionsJsonStr, callback)
}

fun callAPIV2(options: String, callback: (String) -> Unit) {
    hybridBridge.callAPI(options, callback)
}

/**
 * Copies the script-side options into HybridListenerOptions. The adapting lambda is stored on
 * listener.fnJS and reused on later calls, so one UTSCallback always yields the same function.
 */
fun addListenerByJs(options: HybridListenerOptionsJSONObject, listener: UTSCallback) {
    val option = HybridListenerOptions(
        options.type, options.store, options.name, options.roomID, options.listenerID, options.params
    );
    var cb: HybridListenerCallback
    if (listener.fnJS != null) {
        cb = listener.fnJS as HybridListenerCallback;
    } else {
        listener.fnJS = { a: String ->
            listener.invoke(a);
        }
        cb = listener.fnJS as HybridListenerCallback;
    }

    addListener(option, cb);
}

/**
 * Removal needs only the composite key and listener ID, so no callback is taken.
 */
fun removeListenerByJs(options: HybridListenerOptionsJSONObject) {
    val option = HybridListenerOptions(
        options.type, options.store, options.name, options.roomID, options.listenerID, options.params
    );
    removeListener(option);
}

/**
 * Uses the same fnJS caching as addListenerByJs before forwarding through callAPI.
 */
fun callAPIByJs(options: HybridCallOptionsJSONObject, callback: UTSCallback) {
    val option = HybridCallOptions(options.api, options.params);
    var cb: (String) -> Unit;
    if (callback.fnJS != null) {
        cb = callback.fnJS as (String) -> Unit;
    } else {
        callback.fnJS = { a: String ->
            callback.invoke(a);
        }
        cb = callback.fnJS as (String) -> Unit;
    }
    callAPI(option, cb);
}

/**
 * Uses the same fnJS caching, then passes the raw options string straight to callAPIV2.
 */
fun callAPIV2ByJs(options: String, callback: UTSCallback) {
    var cb: (String) -> Unit;
    if (callback.fnJS != null) {
        cb = callback.fnJS as (String) -> Unit;
    } else {
        callback.fnJS = { a: String ->
            callback.invoke(a);
        }
        cb = callback.fnJS as (String) -> Unit;
    }
    callAPIV2(options, cb);
}
