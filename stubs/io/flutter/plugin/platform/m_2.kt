// Stand-in for the engine's first platform-views controller: its handler (u), accessibility holder (h),
// native-hierarchy switch (q) and the ids of the views it shows in the hierarchy.
package io.flutter.plugin.platform

class m_2 {
    @JvmField
    val u = ViewsHandler(this)

    @JvmField
    val h = AccessibilityHolder()

    @JvmField
    var q = false

    val hierarchyViews = HashSet<Int>()

    fun g(viewId: Int): Boolean = viewId in hierarchyViews

    fun l(viewId: Int) {
        hierarchyViews.remove(viewId)
    }

    fun o() {
        h.a = null
    }
}
