// Stand-in for AbsWXCallbackActivity of the uni-app runtime's WeChat share and sign-in module, which no
// registry serves and which is not rebuilt: it takes the callback intent it was opened with and closes.
package io.dcloud.share.mm

import android.app.Activity
import android.os.Bundle
import io.dcloud.uts.console

abstract class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        console.log("WeChat callback:", intent)
        finish()
    }
}
