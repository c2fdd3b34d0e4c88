/*
 * Converts between strings and UTF-8 bytes, and copies byte ranges between arrays with
 * System.arraycopy.
 */
package unnamed

internal fun ByteArray.decodeUtf8(): String {
    return String(this, Charsets.UTF_8)
}

internal fun String.encodeUtf8(): ByteArray {
    return this.toByteArray(Charsets.UTF_8)
}

fun copyBytes(src: ByteArray, pos: Int, dest: ByteArray, pos2: Int, length: Int) {
    System.arraycopy(src, pos, dest, pos2, length)
}
