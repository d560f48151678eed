/*
 * Implements a tagged binary format. StandardMessageCodec writes and reads one value at a time,
 * recursing into lists and maps, and StandardMethodCodec arranges those values into calls and
 * envelopes. Every buffer produced is little-endian, and decodeMessage requires the whole buffer
 * to be consumed by one value.
 */
package messaging

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The standard binary message format: a type byte before each value, little-endian numbers,
 * sizes in one byte (under 254), or 254 and two bytes, or 255 and four bytes, and doubles aligned
 * to 8 bytes from the start of the message.
 */
open class StandardMessageCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return wrap(stream)
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // order() sets the caller's own buffer to little-endian and returns that same buffer;
        // reading starts at its current position.
        val buffer = message.order(ByteOrder.LITTLE_ENDIAN)
        val value = readValue(buffer)
        // Leftover bytes after one value mean corruption; two values written back to back, for
        // example, are rejected.
        if (buffer.hasRemaining()) {
            throw IllegalArgumentException("Message corrupted")
        }
        return value
    }

    fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            // Null and the booleans are a single type byte with no payload.
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> {
                // Shorts and bytes are widened to a four-byte int, so they decode as Int: a Short
                // 7 comes back as Int 7.
                stream.write(INT)
                writeBytes(stream, (value as Number).toLong(), 4)
            }
            is Long -> {
                stream.write(LONG)
                writeBytes(stream, value, 8)
            }
            is Float, is Double -> {
                stream.write(DOUBLE)
                // Padding counts from the start of the stream. For a double written first, the
                // type byte sits at offset 0, seven zero bytes follow, and the value starts at
                // offset 8.
                while (stream.size() % 8 != 0) {
                    stream.write(0)
                }
                // A Float is widened to a double first, so it decodes as a Double.
                writeBytes(stream, java.lang.Double.doubleToRawLongBits((value as Number).toDouble()), 8)
            }
            is CharSequence -> {
                stream.write(STRING)
                // The size is the UTF-8 byte count, not the character count: é is one character
                // but writes a size of 2.
                writeByteArray(stream, value.toString().toByteArray(Charsets.UTF_8))
            }
            is ByteArray -> {
                stream.write(BYTE_ARRAY)
                writeByteArray(stream, value)
            }
            is List<*> -> {
                stream.write(LIST)
                writeSize(stream, value.size)
                // Items are written recursively, each with its own type byte.
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP)
                writeSize(stream, value.size)
                // Each key is written just before its value, matching the reader's put(readValue,
                // readValue), which reads the key first.
                value.forEach { (key, item) ->
                    writeValue(stream, key)
                    writeValue(stream, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    fun readValue(buffer: ByteBuffer): Any? {
        // An empty buffer, or one that ends exactly where a type byte should be, is reported as
        // corrupted here. A shortfall inside a value surfaces as ByteBuffer's
        // BufferUnderflowException instead.
        if (!buffer.hasRemaining()) {
            throw IllegalArgumentException("Message corrupted")
        }
        // All type tags are below 128, so the signed byte from get() needs no masking.
        return when (val type = buffer.get().toInt()) {
            NULL -> null
            TRUE -> true
            FALSE -> false
            INT -> buffer.getInt()
            LONG -> buffer.getLong()
            DOUBLE -> {
                // Alignment uses the buffer's position, so this matches the writer only when the
                // message starts at position 0.
                while (buffer.position() % 8 != 0) {
                    buffer.get()
                }
                buffer.getDouble()
            }
            STRING -> String(readByteArray(buffer), Charsets.UTF_8)
            BYTE_ARRAY -> readByteArray(buffer)
            // The size is read before any item. Map pairs go into a HashMap, so their order is not
            // kept and a repeated key keeps the last value read.
            LIST -> ArrayList<Any?>().apply { repeat(readSize(buffer)) { add(readValue(buffer)) } }
            MAP -> HashMap<Any?, Any?>().apply { repeat(readSize(buffer)) { put(readValue(buffer), readValue(buffer)) } }
            else -> throw IllegalArgumentException("Message corrupted, type $type")
        }
    }

    /**
     * Writes the low count bytes, least significant first: 0x01020304 with a count of 4 gives 04
     * 03 02 01.
     */
    private fun writeBytes(stream: ByteArrayOutputStream, value: Long, count: Int) {
        for (index in 0 until count) {
            stream.write((value shr (8 * index)).toInt() and 0xff)
        }
    }

    /**
     * Sizes up to 253 take one byte. From 254 to 65535, the marker 254 is followed by two bytes,
     * so 300 becomes FE 2C 01; larger sizes use 255 and four bytes.
     */
    private fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        when {
            size < 254 -> stream.write(size)
            size <= 0xffff -> {
                stream.write(254)
                writeBytes(stream, size.toLong(), 2)
            }
            else -> {
                stream.write(255)
                writeBytes(stream, size.toLong(), 4)
            }
        }
    }

    private fun writeByteArray(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeSize(stream, bytes.size)
        stream.write(bytes)
    }

    /**
     * The mask keeps markers 254 and 255 from reading as negative bytes, and getChar reads the
     * two-byte size as unsigned.
     */
    private fun readSize(buffer: ByteBuffer): Int = when (val first = buffer.get().toInt() and 0xff) {
        254 -> buffer.getChar().code
        255 -> buffer.getInt()
        else -> first
    }

    /**
     * Allocates an array of the decoded size and then fills it; a size larger than the bytes
     * remaining throws BufferUnderflowException.
     */
    private fun readByteArray(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()

        /**
         * These tags are written before each value; readValue throws on any other tag.
         */
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val BYTE_ARRAY = 8
        private const val LIST = 12
        private const val MAP = 13

        @JvmStatic
        fun wrap(stream: ByteArrayOutputStream): ByteBuffer = ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
    }
}

/**
 * A call is the method name and then its arguments; a success envelope is 0 and the result, an
 * error envelope 1, code, message, details and, when there is one, the stack trace.
 */
class StandardMethodCodec(private val messageCodec: StandardMessageCodec) : MethodCodec {
    override fun encodeMethodCall(call: MethodCall): ByteBuffer = encode { stream ->
        messageCodec.writeValue(stream, call.method)
        messageCodec.writeValue(stream, call.arguments)
    }

    override fun decodeMethodCall(buffer: ByteBuffer?): MethodCall {
        // A null buffer is treated as corrupt here, whereas decodeMessage maps null to null.
        val input = (buffer ?: throw IllegalArgumentException("Method call corrupted")).order(ByteOrder.LITTLE_ENDIAN)
        val method = messageCodec.readValue(input)
        val arguments = messageCodec.readValue(input)
        if (method !is String || input.hasRemaining()) {
            throw IllegalArgumentException("Method call corrupted")
        }
        return MethodCall(method, arguments)
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode { stream ->
        stream.write(0)
        messageCodec.writeValue(stream, result)
    }

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?, stacktrace: String?): ByteBuffer =
        encode { stream ->
            stream.write(1)
            messageCodec.writeValue(stream, code)
            messageCodec.writeValue(stream, message)
            messageCodec.writeValue(stream, details)
            if (stacktrace != null) {
                messageCodec.writeValue(stream, stacktrace)
            }
        }

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val input = envelope.order(ByteOrder.LITTLE_ENDIAN)
        // Any first byte other than 0 is treated as an error. A trailing stack trace is left
        // unread, and no check for leftover bytes is made.
        if (input.get().toInt() == 0) {
            return messageCodec.readValue(input)
        }
        val code = messageCodec.readValue(input)
        val message = messageCodec.readValue(input)
        val details = messageCodec.readValue(input)
        // The cast of code throws ClassCastException if the envelope held a value that isn't a
        // String.
        throw EnvelopeException(code as String, message as String?, details)
    }

    private fun encode(write: (ByteArrayOutputStream) -> Unit): ByteBuffer =
        StandardMessageCodec.wrap(ByteArrayOutputStream().also(write))

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec(StandardMessageCodec.INSTANCE)
    }
}
