package systemchannels

/** A touch on a platform view. */
class PlatformViewTouch(val viewId: Int, val action: Int, val x: Double, val y: Double)
