package capture

import java.io.InputStream
import kotlin.concurrent.thread

/**
 * Reads a child process's stderr on its own daemon thread, so the child never blocks on a full pipe.
 * Each line is echoed to stdout tagged with [tag]; the last lines are kept for [detail].
 */
class StderrReader(stream: InputStream, private val tag: String) {
    /**
     * The reader thread appends to this while detail() reads it from the caller's thread, so both
     * hold its monitor.
     */
    private val tail = ArrayDeque<String>()

    private val reader = thread(isDaemon = true, name = "stderr $tag") {
        // A read error only means the child is gone; what was read so far stays in the tail.
        runCatching {
            stream.bufferedReader().forEachLine { line ->
                println("$tag: $line")
                synchronized(tail) {
                    // Only the kept copy is cut to MAX_LINE_CHARS; the echo above prints the whole
                    // line.
                    tail.addLast(line.take(MAX_LINE_CHARS))
                    // Keeps the newest MAX_LINES lines and drops the oldest first.
                    if (tail.size > MAX_LINES) tail.removeFirst()
                }
            }
        }
    }

    /** The last lines read, joined by newlines, or null when nothing was read. */
    fun detail(): String? {
        // Called right after the child exits: give the thread a moment to read its last lines.
        reader.join(1000)
        return synchronized(tail) { if (tail.isEmpty()) null else tail.joinToString("\n") }
    }

    private companion object {
        // Bounds the tail to about 10 KB, however much the child writes.
        const val MAX_LINES = 50
        const val MAX_LINE_CHARS = 200
    }
}
