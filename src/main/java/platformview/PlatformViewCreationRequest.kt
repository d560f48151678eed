package platformview

/** Asks for a view of a registered [viewType] under [viewId]. */
class PlatformViewCreationRequest(val viewId: Int, val viewType: String)
