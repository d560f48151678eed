// Stand-in for the engine's holder of the accessibility bridge that a platform-views controller uses.
package io.flutter.plugin.platform

class AccessibilityHolder {
    @JvmField
    var a: io.flutter.view.h_2? = null
}
