// Stand-in for the engine's platform-views handler of m_2: primary is its controller; it records each
// call with its arguments.
package io.flutter.plugin.platform

import platformview.PlatformViewCreationRequest
import systemchannels.PlatformViewResizeRequest
import systemchannels.PlatformViewTouch
import systemchannels.PlatformViewsHandler

class ViewsHandler(@JvmField var primary: Any?) : PlatformViewsHandler {
    val calls = ArrayList<List<Any?>>()

    private fun record(vararg call: Any?) {
        calls.add(call.toList())
    }

    override fun createForPlatformViewLayer(request: PlatformViewCreationRequest) = record("createForPlatformViewLayer", request)

    override fun createPlatformView(request: PlatformViewCreationRequest) = record("createPlatformView", request)

    /**
     * Like every method here it only records the call, whereas the engine's handler creates the
     * view. The returned id is the call count, not the id of a registered texture.
     */
    override fun createForTextureLayer(request: PlatformViewCreationRequest): Long {
        record("createForTextureLayer", request)
        return calls.size.toLong()
    }

    override fun dispose(viewId: Int) = record("dispose", viewId)

    override fun resize(request: PlatformViewResizeRequest, callback: com.google.firebase.messaging.d_2) =
        record("resize", request, callback)

    override fun offset(viewId: Int, top: Double, left: Double) = record("offset", viewId, top, left)

    override fun onTouch(touch: PlatformViewTouch) = record("onTouch", touch)

    override fun setDirection(viewId: Int, direction: Int) = record("setDirection", viewId, direction)

    override fun clearFocus(viewId: Int) = record("clearFocus", viewId)

    override fun detachView(viewId: Int) = record("detachView", viewId)

    override fun synchronizeToNativeViewHierarchy(enabled: Boolean) = record("synchronizeToNativeViewHierarchy", enabled)

    override fun isSurfaceControlEnabled(): Boolean = false
}
