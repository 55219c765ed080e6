/*
 * Checks under Robolectric that an explicit intent for the WeChat entry class resolves, through
 * the package manager, to an exported WXEntryActivity, and that creating that activity leaves it
 * finishing at once.
 */
package hui.zhou.dao.wxapi

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    @Test
    fun weChatIntentOpensTheExportedEntryWhichCloses() {
        val intent = Intent().setClassName("hui.zhou.dao", "hui.zhou.dao.wxapi.WXEntryActivity")
        val entry = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(WXEntryActivity::class.java.name, entry.name)
        // Another app can start an activity only if it is exported, so the test fails if the
        // manifest entry drops that flag.
        assertTrue(entry.exported)
        // create() runs onCreate, so isFinishing is true only if finish() was called during
        // onCreate itself.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get().isFinishing)
    }
}
