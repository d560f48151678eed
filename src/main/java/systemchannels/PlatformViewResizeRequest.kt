package systemchannels

/** A platform view's new logical size. */
class PlatformViewResizeRequest(val viewId: Int, val newLogicalWidth: Double, val newLogicalHeight: Double)
