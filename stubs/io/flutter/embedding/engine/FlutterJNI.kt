// Stand-in for the engine's native interface: whether the native side renders through SurfaceControl.
package io.flutter.embedding.engine

class FlutterJNI(private val surfaceControlEnabled: Boolean) {
    fun IsSurfaceControlEnabled(): Boolean = surfaceControlEnabled
}
