package systemchannels

/** Asks for a platform view's new size. */
class PlatformViewResizeRequest(val viewId: Int)
