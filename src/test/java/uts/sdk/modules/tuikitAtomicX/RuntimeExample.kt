/*
 * Walks a single session through every entry point, in the order the JS side would use them:
 * subscribe three listeners, push events, call both APIs, remove a listener and push again,
 * dispatch gift events, start and stop the foreground service, and open the WeChat entry. Each
 * step's outcome is printed so it can be read against IndexTest's expectations.
 */
package uts.sdk.modules.tuikitAtomicX

import android.app.Application
import android.content.Intent
import hui.zhou.dao.wxapi.WXEntryActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the uni-app runtime under Robolectric: loads the module, hands in JS-side objects and
 * callbacks, and prints what comes back. It asserts nothing; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class RuntimeExample {
    /**
     * Each JS callback prints its name and every argument it receives, so the output shows which
     * listener got which event.
     */
    private fun js(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) = println("JS $name <- ${args.joinToString()}")
    }

    @Test
    fun run() {
        val room = JSON.parse<UTSJSONObject>("""{"createStoreParams":"room1"}""")
        val liveList = """{"store":"LiveList","name":"onChange","params":{"createStoreParams":"room1"}}"""
        // A and B share the key LiveList_onChange_room1 under different listener IDs.
        addListenerByJs(HybridListenerOptionsJSONObject("event", "LiveList", "onChange", "room1", "a", room), js("A"))
        addListenerByJs(HybridListenerOptionsJSONObject("event", "LiveList", "onChange", "room1", "b", room), js("B"))
        // C has no roomID and no params, so only an event key without params reaches it.
        addListenerByJs(HybridListenerOptionsJSONObject("event", "LiveSeat", "onChange", null, null, null), js("C"))
        println("platform reported at load: ${DataReport.reportedPlatforms}")
        // A and B together open a single subscription here, beside C's.
        println("bridge subscriptions: ${hybridBridge.listeners}")
        // This event should print for both A and B.
        hybridBridge.emit(liveList, """{"liveCount":3}""")
        // This event should print only for C.
        hybridBridge.emit("""{"store":"LiveSeat","name":"onChange"}""", """{"seats":[1,2]}""")
        println("event with a malformed key:")
        // A key that cannot be parsed reaches no listener.
        hybridBridge.emit("""{"store":"LiveList",""", "malformed key")

        callAPIByJs(HybridCallOptionsJSONObject("getLiveList", room), js("callAPI"))
        callAPIV2ByJs("""{"api":"joinLive","params":{"liveID":"room1"}}""", js("callAPIV2"))

        removeListenerByJs(HybridListenerOptionsJSONObject("event", "LiveList", "onChange", "room1", "a", room))
        println("after removing A, bridge subscriptions: ${hybridBridge.listeners}")
        // After A is removed, only B should print this event, since B still holds the
        // subscription.
        hybridBridge.emit(liveList, """{"liveCount":4}""")

        val gifts = UTSArray<ILiveListener>()
        gifts.add(ILiveListener { println("gift listener 1 <- $it") })
        gifts.add(ILiveListener { println("gift listener 2 <- $it") })
        giftListenerMap.set("onReceiveGift", gifts)
        val dispatcher = createGiftEventDispatcher()
        dispatcher.onEvent("onReceiveGift", """{"gift":"rose"}""")
        println("gift event on a key with no listeners:")
        // No listener is set for this key, so nothing should print.
        dispatcher.onEvent("onNobody", """{"gift":"lily"}""")

        startForegroundService()
        stopForegroundService()
        val app = shadowOf(context as Application)
        val started = app.nextStartedService
        // The extras show the title, description and icon that startForegroundService passed to
        // the service.
        println("service started: $started ${started.extras}")
        println("service stopped: ${app.nextStoppedService}")

        val weChat = Intent().setClassName("hui.zhou.dao", "hui.zhou.dao.wxapi.WXEntryActivity")
        val entry = context.packageManager.resolveActivity(weChat, 0)!!.activityInfo
        println("WeChat intent resolved to ${entry.name}, exported=${entry.exported}")
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, weChat).create().get()
        // True if the entry activity finished while it was being created.
        println("WXEntryActivity finished: ${activity.isFinishing}")
    }
}
