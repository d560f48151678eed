/*
 * Declares what the platform-views channel calls: creating views for platform-view or texture
 * layers, then sizing, positioning, touch, direction, focus, detaching and disposing them by view
 * id.
 */
package systemchannels

import platformview.PlatformViewCreationRequest

/** Serves the platform-view calls that Dart makes. */
interface PlatformViewsHandler {
    fun createForPlatformViewLayer(request: PlatformViewCreationRequest)

    fun createPlatformView(request: PlatformViewCreationRequest)

    /**
     * The only creator that returns a value.
     */
    fun createForTextureLayer(request: PlatformViewCreationRequest): Long

    fun dispose(viewId: Int)

    fun resize(request: PlatformViewResizeRequest, callback: com.google.firebase.messaging.d_2)

    fun offset(viewId: Int, top: Double, left: Double)

    fun onTouch(touch: PlatformViewTouch)

    fun setDirection(viewId: Int, direction: Int)

    fun clearFocus(viewId: Int)

    fun detachView(viewId: Int)

    fun synchronizeToNativeViewHierarchy(enabled: Boolean)

    fun isSurfaceControlEnabled(): Boolean
}
