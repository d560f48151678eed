/*
 * Ties a messenger and a codec to one channel name. Setting a handler registers a PlatformBridge
 * under that name, and a null handler removes whatever was registered.
 */
package common

import app.engine.bridge.PlatformBridge
import messaging.MessageCodec
import messaging.MessageHandler
import messenger.BinaryMessenger

/** Plain messages between the app and Dart on one named channel. */
class BasicMessageChannel(val messenger: BinaryMessenger, val name: String, val codec: MessageCodec) {
    /** Kind 15 makes the bridge decode each message and answer through a kind-14 reply. */
    fun setMessageHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(name, handler?.let { PlatformBridge(it, this, 15, false) })
    }
}
