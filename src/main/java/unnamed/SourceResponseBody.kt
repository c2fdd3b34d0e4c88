package unnamed

class SourceResponseBody(
    private val contentTypeName: String?,
    private val length: Long,
    private val source: y90
) : h80() {
    override fun a(): Long = length

    /**
     * A null content type name gives a null result without calling a80.e.b.
     */
    override fun b(): a80? = contentTypeName?.let { a80.e.b(it) }

    override fun c(): y90 = source
}
