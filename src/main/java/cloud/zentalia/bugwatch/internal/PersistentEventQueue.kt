package cloud.zentalia.bugwatch.internal

import cloud.zentalia.bugwatch.model.BugWatchEvent
import java.io.File

/**
 * On-disk FIFO of events, one JSON line per event in [file], so queued events outlive a restart.
 * Past [maxSize] the oldest lines go. All access is serialized on one lock.
 */
class PersistentEventQueue(
    private val file: File,
    private val maxSize: Int,
) {
    /** A queued event's id and its encoded line, sent as is. */
    data class Record(val eventId: String, val line: String)

    /**
     * A private lock, so code outside this class can't hold it and stall the queue.
     */
    private val lock = Any()

    /** The number of events queued. */
    val count: Int get() = synchronized(lock) { readRecords().size }

    fun enqueue(event: BugWatchEvent) {
        // Encoding happens outside the lock, so the lock is held only for file work.
        val line = bugWatchJson.encodeToString(BugWatchEvent.serializer(), event)
        synchronized(lock) {
            file.parentFile?.mkdirs()
            // Append first, then trim. With maxSize 3 and five enqueues, m1 and m2 are dropped and
            // m3, m4, m5 stay.
            file.appendText(line + "\n", Charsets.UTF_8)
            val records = readRecords()
            // A negative maxSize empties the queue instead of making takeLast throw.
            if (records.size > maxSize) write(records.takeLast(maxSize.coerceAtLeast(0)))
        }
    }

    /** The oldest [limit] records. */
    fun loadPending(limit: Int): List<Record> = synchronized(lock) { readRecords().take(limit) }

    fun removeDelivered(ids: List<String>) {
        // A set for the lookups; ids not in the queue are ignored.
        val delivered = ids.toSet()
        synchronized(lock) { write(readRecords().filterNot { it.eventId in delivered }) }
    }

    /** A line that can't be decoded is dropped. */
    private fun readRecords(): List<Record> {
        // An absent file means an empty queue.
        if (!file.exists()) return emptyList()
        return file.readLines(Charsets.UTF_8).mapNotNull { line ->
            runCatching { Record(bugWatchJson.decodeFromString(BugWatchEvent.serializer(), line).eventId, line) }
                .getOrNull()
        }
    }

    /** tmp + rename, so a crash mid-write leaves the previous file whole. */
    private fun write(records: List<Record>) {
        // When the rename fails, the contents are copied over the file in place and tmp is
        // removed.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(records.joinToString("") { it.line + "\n" }, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8)
            tmp.delete()
        }
    }
}
