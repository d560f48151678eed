// Stand-in for the engine's second platform-views controller: the view registry (a), the engine's JNI
// (d), the accessibility holder (f), a holder of itself (n); l(viewId) records each checked id.
package io.flutter.plugin.platform

import io.flutter.embedding.engine.FlutterJNI
import registry.PlatformViewRegistry

class l_2 {
    @JvmField
    val a = PlatformViewRegistry()

    @JvmField
    var d: FlutterJNI? = null

    @JvmField
    val f = AccessibilityHolder()

    @JvmField
    val n = k_2(0, this)

    val checkedIds = ArrayList<Int>()

    fun l(viewId: Int) {
        checkedIds.add(viewId)
    }

    fun o() {
        f.a = null
    }
}
