package unnamed

import androidx.room.Dao

/**
 * Tables Post and VoteOption; nothing reads or writes them yet.
 */
@Dao
interface ScreenDao
