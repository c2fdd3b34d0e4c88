package dralalio.launcher.backend.model.common

/**
 * A post of the backend's feed, as PostEntity stores it.
 */
class Post(
    val id: Int,
    val title: String,
    val type: String,
    val timestamp: Long,
    val imgUrl: String? = null,
    val content: String? = null,
    val isMarked: Boolean = false
)
