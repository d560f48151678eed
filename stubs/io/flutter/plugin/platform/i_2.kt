// Stand-in for the engine's i_2: the accessibility and view-kind calls of a platform-views controller.
package io.flutter.plugin.platform

interface i_2 {
    fun d(viewBridge: io.flutter.view.h_2?)

    fun g(viewId: Int): Boolean

    fun o()
}
