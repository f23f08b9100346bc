/*
 * Asks the desktop portal, over its own session bus connection, to show a save dialog and turns
 * the answer into a File. saveFile sends the SaveFile call and then blocks on a queue fed by a
 * Response signal handler until the signal for the returned request path arrives. firstUriAsFile
 * converts that signal's first URI. A cancelled dialog, a timeout, an unusable URI or any
 * exception while talking to the bus all yield null.
 */
package ai.garvozo.util

import java.io.File
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.DBusSigHandler
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

object PortalFileChooser {
    private const val PORTAL_BUS = "org.freedesktop.portal.Desktop"
    private const val PORTAL_PATH = "/org/freedesktop/portal/desktop"
    private const val RESPONSE_OK = 0

    /**
     * withShared(false) gives each call its own connection, which use closes when the block ends.
     */
    fun saveFile(title: String, currentName: String, timeoutMinutes: Long = 10L): File? = try {
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { connection ->
            val responses = LinkedBlockingQueue<RequestPortal.Response>()
            val handler = DBusSigHandler<RequestPortal.Response> { responses.offer(it) }
            // The handler is registered before SaveFile is sent, so a Response that arrives before
            // the request path is known still lands in the queue.
            connection.addSigHandler(RequestPortal.Response::class.java, handler)
            try {
                val chooser = connection.getRemoteObject(
                    PORTAL_BUS, PORTAL_PATH, FileChooserPortal::class.java,
                )
                val options = mapOf<String, Variant<*>>("current_name" to Variant(currentName))
                val requestPath = chooser.SaveFile("", title, options).path
                awaitResponse(responses, requestPath, timeoutMinutes)
            } finally {
                // Removing the handler in finally stops the queue from being fed once this call
                // returns or throws.
                connection.removeSigHandler(RequestPortal.Response::class.java, handler)
            }
        }
    } catch (t: Exception) {
        println("[Export] Portal file chooser unavailable: ${t.message}")
        null
    }

    private fun awaitResponse(
        responses: LinkedBlockingQueue<RequestPortal.Response>, path: String, timeoutMinutes: Long,
    ): File? {
        // The deadline is fixed once, so skipped signals never extend the wait; with the default
        // 10 minutes it lies 600,000,000,000 ns ahead.
        val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(timeoutMinutes)
        while (true) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return null
            val response = responses.poll(remaining, TimeUnit.NANOSECONDS) ?: return null
            // Signals for other requests are skipped
            if (response.path != path) continue
            // Any non-zero response code, such as a cancelled dialog, yields null rather than a
            // file.
            if (response.response.toInt() != RESPONSE_OK) return null
            return firstUriAsFile(response.results)
        }
    }

    internal fun firstUriAsFile(results: Map<String, Variant<*>>): File? {
        // The uris value may arrive as a list, an array or a single value, and only a String first
        // entry is used.
        val uris = results["uris"]?.value ?: return null
        val first = when (uris) {
            is List<*> -> uris.firstOrNull()
            is Array<*> -> uris.firstOrNull()
            else -> uris
        } as? String ?: return null
        // File(URI) throws for a URI that is not an absolute file URI, and runCatching turns that
        // into null.
        return runCatching { File(URI(first)) }.getOrNull()
    }

    @DBusInterfaceName("org.freedesktop.portal.FileChooser")
    interface FileChooserPortal : DBusInterface {
        fun SaveFile(
            parentWindow: String,
            title: String,
            options: Map<String, @JvmSuppressWildcards Variant<*>>,
        ): DBusPath
    }

    @DBusInterfaceName("org.freedesktop.portal.Request")
    interface RequestPortal : DBusInterface {
        /**
         * The constructor hands the object path, response code and results map on to DBusSignal in
         * the order the signal carries them.
         */
        class Response(path: String, val response: UInt32, val results: Map<String, Variant<*>>) :
            DBusSignal(path, response, results)
    }
}
