/*
 * Room entity for table VoteOption. Each option belongs to one post, and changing or deleting that
 * post's id updates or deletes its options.
 */
package unnamed

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "VoteOption",
    foreignKeys = [ForeignKey(
        entity = PostEntity::class, parentColumns = ["id"], childColumns = ["post"],
        onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("post")]
)
class VoteOptionEntity(@PrimaryKey val id: Int, val post: Int, val data: String)
