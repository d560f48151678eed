/*
 * Each constant pairs a system bar with its exact channel string.
 */
package systemchannels

/** A system bar, under the name that Dart sends. */
enum class SystemUiOverlay(val encodedName: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom"),
}
