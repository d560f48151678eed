// Stand-in for the engine's messenger and the Dart side behind it: one handler per channel, a record of
// every message the app sends to Dart, and deliver(), which hands a message to a channel's handler as
// Dart would and returns the reply bytes.
package io.flutter.embedding.engine.dart

import java.nio.ByteBuffer
import messaging.BinaryMessageHandler
import messenger.BinaryMessenger
import messenger.BinaryReply

class DartMessenger : BinaryMessenger {
    val handlers = HashMap<String, BinaryMessageHandler>()

    /** Channel name and bytes of each message sent to Dart, in order. */
    val sent = ArrayList<Pair<String, ByteBuffer?>>()

    @Synchronized
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        sent.add(channel to message)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The reply, or null when nothing handles the channel or the handler replied with nothing. */
    fun deliver(channel: String, message: ByteBuffer?): ByteBuffer? {
        var answer: ByteBuffer? = null
        handlers[channel]?.onMessage(message) { answer = it }
        return answer
    }
}
