package messenger

import java.nio.ByteBuffer
import messaging.BinaryMessageHandler

/** Carries binary messages between the app and Dart, one handler per channel name. */
interface BinaryMessenger {
    /** Sends [message] to Dart on [channel]; [callback] gets Dart's reply, if any. */
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    /** Sets or, with null, removes the handler of the messages that Dart sends on [channel]. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}
