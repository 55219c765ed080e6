// Stand-in for AtomicXCore's DataReport, its usage report to its cloud: it keeps what it is given and
// sends nothing.
package io.trtc.tuikit.atomicxcore.impl.common

object DataReport {
    val reportedPlatforms = mutableListOf<Int>()

    fun reportUIPlatform(platform: Int) { reportedPlatforms.add(platform) }
}
