package unnamed

import java.io.EOFException
import java.nio.channels.ReadableByteChannel
import java.nio.charset.Charset

/**
 * Also a ReadableByteChannel, so it can be passed wherever NIO channels are accepted.
 */
interface y90 : qa0, ReadableByteChannel {
    fun a(options: ha0): Int
    fun a(charset: Charset): String
    @Throws(EOFException::class)
    fun a(sink: w90, byteCount: Long)
    fun d(): w90
    fun d(byteCount: Long): z90
    fun e(byteCount: Long): ByteArray
    @Throws(EOFException::class)
    fun f(byteCount: Long): String
    @Throws(EOFException::class)
    fun g(): String
    @Throws(EOFException::class)
    fun g(byteCount: Long)
    fun h(): Boolean
    fun i(): Long
    fun readByte(): Byte
    @Throws(EOFException::class)
    fun readFully(sink: ByteArray)
    fun readInt(): Int
    fun readLong(): Long
    fun readShort(): Short
    fun skip(byteCount: Long)
}
