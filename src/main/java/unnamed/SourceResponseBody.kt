package unnamed

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource

class SourceResponseBody(
    private val contentTypeName: String?,
    private val length: Long,
    private val source: BufferedSource
) : ResponseBody() {
    override fun contentLength(): Long = length

    /**
     * A null content type name gives a null result without calling MediaType.parse.
     */
    override fun contentType(): MediaType? = contentTypeName?.let { MediaType.parse(it) }

    override fun source(): BufferedSource = source
}
