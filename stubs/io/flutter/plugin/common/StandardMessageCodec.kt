// Stand-in for the Flutter engine's StandardMessageCodec: the Flutter engine is not served by any
// registry. Own binary format (both ends of a channel use this class), written from the callers:
// the app's error-report plugin subclasses it and reads a custom type 128 through readValueOfType.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Encodes null, Boolean, Int (and Byte, Short), Long, Double (and Float), String, ByteArray,
 * IntArray, LongArray, DoubleArray (and FloatArray), lists and maps of those.
 *
 * Every value is a type byte followed by its data, little-endian; sizes are 4-byte ints.
 * Types 0-127 are the standard ones; subclasses may write other type bytes in [writeValue] and
 * read them back in [readValueOfType].
 */
open class StandardMessageCodec : MessageCodec<Any?> {

    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray()).order(ORDER)
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        message.order(ORDER)
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted: trailing bytes" }
        return value
    }

    /** Writes [value] with its type byte; throws IllegalArgumentException for other types. */
    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL.toInt())
            is Boolean -> stream.write(if (value) TRUE.toInt() else FALSE.toInt())
            is Byte, is Short, is Int -> {
                stream.write(INT.toInt())
                writeInt(stream, (value as Number).toInt())
            }
            is Long -> {
                stream.write(LONG.toInt())
                writeLong(stream, value)
            }
            is Float, is Double -> {
                stream.write(DOUBLE.toInt())
                writeLong(stream, (value as Number).toDouble().toRawBits())
            }
            is CharSequence -> {
                stream.write(STRING.toInt())
                writeBytes(stream, value.toString().toByteArray(Charsets.UTF_8))
            }
            is ByteArray -> {
                stream.write(BYTE_ARRAY.toInt())
                writeBytes(stream, value)
            }
            is IntArray -> {
                stream.write(INT_ARRAY.toInt())
                writeInt(stream, value.size)
                value.forEach { writeInt(stream, it) }
            }
            is LongArray -> {
                stream.write(LONG_ARRAY.toInt())
                writeInt(stream, value.size)
                value.forEach { writeLong(stream, it) }
            }
            is DoubleArray -> {
                stream.write(DOUBLE_ARRAY.toInt())
                writeInt(stream, value.size)
                value.forEach { writeLong(stream, it.toRawBits()) }
            }
            is FloatArray -> {
                stream.write(DOUBLE_ARRAY.toInt())
                writeInt(stream, value.size)
                value.forEach { writeLong(stream, it.toDouble().toRawBits()) }
            }
            is Collection<*> -> {
                stream.write(LIST.toInt())
                writeInt(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Array<*> -> {
                stream.write(LIST.toInt())
                writeInt(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP.toInt())
                writeInt(stream, value.size)
                value.forEach { (k, v) ->
                    writeValue(stream, k)
                    writeValue(stream, v)
                }
            }
            else -> throw IllegalArgumentException(
                "Unsupported value: '$value' of type '${value.javaClass.name}'"
            )
        }
    }

    /** Reads one value: its type byte, then [readValueOfType] for anything but null. */
    protected open fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted: value expected" }
        val type = buffer.get()
        return if (type == NULL) null else readValueOfType(type, buffer)
    }

    /** Reads the data of a non-null value whose type byte [type] was just read. */
    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any {
        return when (type) {
            TRUE -> true
            FALSE -> false
            INT -> buffer.int
            LONG -> buffer.long
            DOUBLE -> buffer.double
            STRING -> String(readBytes(buffer), Charsets.UTF_8)
            BYTE_ARRAY -> readBytes(buffer)
            INT_ARRAY -> IntArray(readSize(buffer)) { buffer.int }
            LONG_ARRAY -> LongArray(readSize(buffer)) { buffer.long }
            DOUBLE_ARRAY -> DoubleArray(readSize(buffer)) { buffer.double }
            LIST -> {
                val size = readSize(buffer)
                ArrayList<Any?>(size).apply { repeat(size) { add(readValue(buffer)) } }
            }
            MAP -> {
                val size = readSize(buffer)
                HashMap<Any?, Any?>(size).apply {
                    repeat(size) {
                        val key = readValue(buffer)
                        put(key, readValue(buffer))
                    }
                }
            }
            else -> throw IllegalArgumentException("Message corrupted: unknown type $type")
        }
    }

    private fun writeInt(stream: ByteArrayOutputStream, value: Int) {
        stream.write(ByteBuffer.allocate(4).order(ORDER).putInt(value).array())
    }

    private fun writeLong(stream: ByteArrayOutputStream, value: Long) {
        stream.write(ByteBuffer.allocate(8).order(ORDER).putLong(value).array())
    }

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeInt(stream, bytes.size)
        stream.write(bytes)
    }

    private fun readSize(buffer: ByteBuffer): Int {
        val size = buffer.int
        require(size >= 0) { "Message corrupted: negative size $size" }
        return size
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray {
        val bytes = ByteArray(readSize(buffer))
        buffer.get(bytes)
        return bytes
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()

        private val ORDER: ByteOrder = ByteOrder.LITTLE_ENDIAN

        private const val NULL: Byte = 0
        private const val TRUE: Byte = 1
        private const val FALSE: Byte = 2
        private const val INT: Byte = 3
        private const val LONG: Byte = 4
        private const val DOUBLE: Byte = 6
        private const val STRING: Byte = 7
        private const val BYTE_ARRAY: Byte = 8
        private const val INT_ARRAY: Byte = 9
        private const val LONG_ARRAY: Byte = 10
        private const val DOUBLE_ARRAY: Byte = 11
        private const val LIST: Byte = 12
        private const val MAP: Byte = 13
    }
}
