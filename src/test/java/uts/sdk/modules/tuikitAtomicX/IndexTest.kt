/*
 * Exercises the module's top-level entry points as the JS side would call them, and checks their
 * effects through the stub bridge, HybridListenerMap, the Robolectric application shadow and
 * DataReport. Listeners are keyed by store, name and room, and held per listener ID. One bridge
 * subscription is kept per key. Events pushed through hybridBridge.emit reach only the callbacks
 * whose key matches. API calls answer through the given callback, and gift events go to
 * giftListenerMap's listeners in order.
 */
package uts.sdk.modules.tuikitAtomicX

import android.app.Application
import com.trtc.tuikit.common.foregroundservice.VideoForegroundService
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The module's state lives as long as the class loader, so each test uses stores of its own.
@RunWith(RobolectricTestRunner::class)
class IndexTest {
    /**
     * Plays a JS function: it records every argument of each invoke, or throws before recording
     * when built with throws, to check that one failing callback does not stop the others.
     */
    class JsFunction(private val throws: Boolean = false) : UTSCallback() {
        val got = mutableListOf<Any?>()
        override fun invoke(vararg args: Any?) {
            if (throws) throw IllegalStateException("JS error")
            got.addAll(args)
        }
    }

    private val room = JSON.parse<UTSJSONObject>("""{"createStoreParams":"room1"}""")

    private fun options(store: String, listenerID: String?, params: UTSJSONObject? = room) =
        HybridListenerOptionsJSONObject("event", store, "onChange", "room1", listenerID, params)

    /**
     * Counts the bridge's open subscription JSONs that contain the store name in quotes; each test
     * uses its own store name, so only that test's subscriptions match.
     */
    private fun subscriptions(store: String) = hybridBridge.listeners.count { it.contains("\"$store\"") }

    /**
     * The event key that matches a listener added with the room params, as options() adds it by
     * default.
     */
    private fun event(store: String) = """{"store":"$store","name":"onChange","params":{"createStoreParams":"room1"}}"""

    @Test
    fun addListenerKeepsCallbacksByKeyAndIdAndSubscribesOnce() {
        val first = JsFunction()
        val second = JsFunction()
        addListenerByJs(options("Add", "a"), JsFunction())
        addListenerByJs(options("Add", null), first)
        addListenerByJs(options("Add", null), second)

        // The key joins store, name and roomID with underscores, so "Add", "onChange" and "room1"
        // give "Add_onChange_room1".
        val listeners = HybridListenerMap.get("Add_onChange_room1")!!
        // Two entries from three adds: "a", plus a single "default" entry that both listeners
        // without an ID share.
        assertEquals(2, listeners.size())
        assertSame(second.fnJS, listeners.get("default"))
        // Three listeners on one key still open only one bridge subscription.
        assertEquals(1, subscriptions("Add"))
    }

    @Test
    fun storeEventReachesEveryCallbackOnItsKeyDespiteOneThrowing() {
        val other = JsFunction()
        // The throwing callback is added first, so the assertion shows that delivery goes on past
        // it.
        addListenerByJs(options("Event", "a"), JsFunction(throws = true))
        addListenerByJs(options("Event", "b"), other)

        hybridBridge.emit(event("Event"), """{"count":1}""")
        // A key without params does not match listeners registered with params, so "other key"
        // reaches no one.
        hybridBridge.emit("""{"store":"Event","name":"onChange"}""", "other key")
        // Key JSON that cannot be parsed is dropped without emit throwing.
        hybridBridge.emit("""{"store":"Event",""", "malformed key")
        assertEquals(listOf("""{"count":1}"""), other.got)
    }

    @Test
    fun listenerWithoutParamsGetsEventsWithoutParams() {
        val js = JsFunction()
        // A listener with null params is matched by an event key that has no params field.
        addListenerByJs(options("NoParams", null, params = null), js)
        hybridBridge.emit("""{"store":"NoParams","name":"onChange"}""", "data")
        assertEquals(listOf("data"), js.got)
    }

    @Test
    fun lastRemovalUnsubscribesAndDropsTheKey() {
        val kept = JsFunction()
        addListenerByJs(options("Remove", "a"), JsFunction())
        addListenerByJs(options("Remove", "b"), kept)
        // Removing "a" keeps the subscription, because "b" still listens on the same key.
        removeListenerByJs(options("Remove", "a"))
        // Removing from a store with no listeners changes nothing and does not throw.
        removeListenerByJs(options("Unknown", "a"))
        hybridBridge.emit(event("Remove"), "still")
        assertEquals(listOf("still"), kept.got)
        assertEquals(1, subscriptions("Remove"))

        // Removing the last listener drops the key from the map and closes the bridge
        // subscription.
        removeListenerByJs(options("Remove", "b"))
        assertNull(HybridListenerMap.get("Remove_onChange_room1"))
        assertEquals(0, subscriptions("Remove"))
    }

    @Test
    fun callAPISendsOptionsAsJsonAndRepliesToTheCallback() {
        val js = JsFunction()
        callAPIByJs(HybridCallOptionsJSONObject("getLiveList", room), js)
        // The stub bridge replies with code 0 and the api it read from the request, so this shows
        // that callAPIByJs sends the api field inside its JSON.
        assertEquals(listOf("""{"code":0,"api":"getLiveList"}"""), js.got)
    }

    @Test
    fun callAPIV2SendsTheStringAsIs() {
        val js = JsFunction()
        callAPIV2ByJs("""{"api":"joinLive","params":{}}""", js)
        assertEquals(listOf("""{"code":0,"api":"joinLive"}"""), js.got)
    }

    @Test
    fun foregroundServiceStartsAndStopsThroughTheAppContext() {
        startForegroundService()
        stopForegroundService()
        // The cast succeeds only if the module's context is the Application, and the shadow
        // records each service intent that was started or stopped.
        val app = shadowOf(context as Application)
        assertEquals(VideoForegroundService::class.java.name, app.nextStartedService.component!!.className)
        assertEquals(VideoForegroundService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun dispatcherCallsListenersOfTheKeyInOrder() {
        val calls = mutableListOf<String>()
        val listeners = UTSArray<ILiveListener>()
        listeners.add(ILiveListener { calls.add("first $it") })
        listeners.add(ILiveListener { calls.add("second $it") })
        giftListenerMap.set("onReceiveGift", listeners)

        val dispatcher = createGiftEventDispatcher()
        dispatcher.onEvent("onReceiveGift", "rose")
        // A key with no entry in giftListenerMap leaves calls unchanged.
        dispatcher.onEvent("onNobody", "lily")
        assertEquals(listOf("first rose", "second rose"), calls)
    }

    @Test
    fun loadingTheModuleReportsThePlatformOnce() {
        // Reading hybridBridge loads the module. Exactly one report of 52 is expected, however
        // many tests have used the module before.
        hybridBridge
        assertEquals(listOf(52), DataReport.reportedPlatforms)
    }
}
