/*
 * Posts a desktop notification through the portal's Notification interface, opening a separate
 * session bus connection for each send and closing it afterwards. Each call takes a fresh id from
 * nextId and a title, body and priority map from payload. send returns true once AddNotification
 * returns and false if any step throws.
 */
package ai.garvozo.util

import java.util.concurrent.atomic.AtomicLong
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

object PortalNotification {
    private const val PORTAL_BUS = "org.freedesktop.portal.Desktop"
    private const val PORTAL_PATH = "/org/freedesktop/portal/desktop"
    /**
     * The counter is per process and starts at 0, so the first id is "garvozo-1"; ids never repeat
     * while the process runs.
     */
    private val sequence = AtomicLong(0)

    fun send(title: String, body: String, urgent: Boolean): Boolean = try {
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { connection ->
            val portal = connection.getRemoteObject(
                PORTAL_BUS, PORTAL_PATH, NotificationPortal::class.java,
            )
            portal.AddNotification(nextId(), payload(title, body, urgent))
            true
        }
    } catch (t: Exception) {
        // Failures are only logged here, so callers see nothing but false.
        println("[Notification] Portal unavailable: ${t.message}")
        false
    }

    internal fun nextId(): String = "garvozo-${sequence.incrementAndGet()}"

    internal fun payload(title: String, body: String, urgent: Boolean): Map<String, Variant<*>> = mapOf(
        "title" to Variant(title),
        "body" to Variant(body),
        "priority" to Variant(if (urgent) "urgent" else "normal"),
    )

    @DBusInterfaceName("org.freedesktop.portal.Notification")
    interface NotificationPortal : DBusInterface {
        fun AddNotification(id: String, notification: Map<String, @JvmSuppressWildcards Variant<*>>)
    }
}
