/*
 * Binds a name, a messenger and a codec. Incoming calls go through a PlatformBridge registered
 * under the name, and outgoing calls are encoded with codec and sent under the same name.
 */
package messaging

import app.engine.bridge.PlatformBridge
import messenger.BinaryMessenger

/** Method calls between the app and Dart on one named channel. */
class MethodChannel(val messenger: BinaryMessenger, val name: String, val codec: MethodCodec) {
    /** The bridge registered on the messenger decodes each call and hands it to [handler]. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // A null handler passes null to the messenger, which removes the channel's handler.
        messenger.setMessageHandler(name, handler?.let { PlatformBridge(it, this, METHOD_CHANNEL_KIND, false) })
    }

    /** Sends a call to Dart; no answer is awaited. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), null)
    }

    companion object {
        /** Any kind but 15, the basic channel's, makes PlatformBridge.onMessage serve a method channel. */
        const val METHOD_CHANNEL_KIND = 3
    }
}
