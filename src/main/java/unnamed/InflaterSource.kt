package unnamed

import java.io.EOFException
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class InflaterSource : Source {

    private val source: BufferedSource

    private val inflater: Inflater

    /**
     * Bytes of the source's head segment handed to the inflater that have not yet been skipped
     * from the source.
     */
    private var bytesInInflater: Int = 0

    private var closed: Boolean = false



    constructor(source: BufferedSource, inflater: Inflater) {

        this.source = source

        this.inflater = inflater

    }



    override fun close() {

        if (closed) return

        inflater.end()

        closed = true

        source.close()

    }



    override fun read(sink: Buffer, byteCount: Long): Long {

        require(byteCount >= 0L) { "byteCount < 0: $byteCount" }

        check(!closed) { "closed" }

        if (byteCount == 0L) return 0L



        while (true) {

            // True only when the inflater needs input and the source has nothing left.
            val sourceExhausted = refill()



            // Inflate into the sink's tail segment, which holds at most 8192 bytes.

            try {

                val tail = sink.writableSegment(1)

                // Example: tail.limit 8000 and byteCount 1000 give toRead 192, the room left in
                // the segment.
                val toRead = minOf(byteCount, (8192 - tail.limit).toLong()).toInt()

                val bytesInflated = inflater.inflate(tail.data, tail.limit, toRead)

                if (bytesInflated > 0) {

                    tail.limit += bytesInflated

                    sink.size += bytesInflated.toLong()

                    return bytesInflated.toLong()

                }

                // No output while more input is needed: loop to refill, or fail if the source is
                // already empty.
                if (!inflater.finished() && !inflater.needsDictionary()) {

                    if (sourceExhausted) throw EOFException("source exhausted prematurely")

                    continue

                }

                // Stream finished or a dictionary is needed: skip only the consumed bytes so any
                // data after the compressed stream stays in the source.
                releaseConsumedBytes()

                if (tail.pos == tail.limit) {

                    // The tail segment stayed empty; drop it from the sink.

                    sink.head = tail.pop()

                    SegmentPool.recycle(tail)

                }

                return -1L

            } catch (e: DataFormatException) {

                throw IOException(e)

            }

        }

    }



    override fun timeout(): Timeout = source.timeout()



    fun refill(): Boolean {

        if (!inflater.needsInput()) return false



        releaseConsumedBytes()

        // Input is replaced only after every byte of the previous input has been consumed.
        check(inflater.remaining == 0) { "?" }

        if (source.exhausted()) return true



        // Assign buffer bookkeeping for the next inflater input.

        val head = source.buffer().head!!

        bytesInInflater = head.limit - head.pos

        inflater.setInput(head.data, head.pos, bytesInInflater)

        return false

    }



    private fun releaseConsumedBytes() {

        if (bytesInInflater == 0) return

        // Example: 100 bytes handed over with 30 remaining skips 70 and keeps 30 tracked.
        val toRelease = bytesInInflater - inflater.remaining

        bytesInInflater -= toRelease

        source.skip(toRelease.toLong())

    }

}
