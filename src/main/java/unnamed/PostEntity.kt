/*
 * Room row for the Post table that mirrors a backend Post, with equality and hashing written out
 * by hand over every column.
 */
package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import dralalio.launcher.backend.model.common.Post

@Entity(tableName = "Post")
class PostEntity(@PrimaryKey val id: Int, val title: String,
                 val type: String, val timestamp: Long, @ColumnInfo(name = "img_url") val imgUrl: String?,
                 val content: String?, val flags: Int) {

    /**
     * The post's marked state becomes flags: 1 when marked, otherwise 0.
     */
    constructor(post: Post) : this(post.id, post.title, post.type,
            post.timestamp, post.imgUrl, post.content, if (post.isMarked) 1 else 0)

    /**
     * Two rows are equal when they are the same object or all seven fields match.
     */
    override fun equals(o: Any?): Boolean {
        if (this !== o) {
            if (o is PostEntity) {
                if (id == o.id && title == o.title && type == o.type && timestamp == o.timestamp && imgUrl == o.imgUrl && content == o.content && flags == o.flags)
                    return true
            }
            return false
        } else return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + type.hashCode()
        // The Long timestamp is folded into an Int by XOR of its high and low 32 bits, so both
        // halves affect the hash.
        result = 31 * result + (timestamp xor (timestamp ushr 32)).toInt()
        // A null image URL or content hashes as 0, which matches equals treating two nulls as
        // equal.
        result = 31 * result + (imgUrl?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + flags
        return result
    }

    override fun toString(): String {
        return "PostEntity(id=$id, title=$title, type=$type, timestamp=$timestamp, imgUrl=$imgUrl, content=$content, flags=$flags)"
    }
}
