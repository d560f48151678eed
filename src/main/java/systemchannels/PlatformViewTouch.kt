package systemchannels

/** A touch on a platform view. */
class PlatformViewTouch(val viewId: Int)
