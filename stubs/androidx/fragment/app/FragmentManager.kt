// Stand-in for androidx.fragment's FragmentManager: o is the fragment that hosts this manager (null at
// the top), k the manager's lifecycle callback dispatcher.
package androidx.fragment.app

import app.engine.bridge.PlatformBridge

class FragmentManager {
    @JvmField
    var o: Fragment? = null

    @JvmField
    val k = PlatformBridge(this)
}
