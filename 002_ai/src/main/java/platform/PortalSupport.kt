package platform

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus

/** Whether the desktop portal can be used. */
object PortalSupport {
    private const val PORTAL_BUS = "org.freedesktop.portal.Desktop"

    /** True when the portal's name has an owner on the session bus, or can be activated there. */
    fun isAvailable(): Boolean = try {
        // A private connection, closed by use after the check, so no shared session connection is
        // closed here.
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { connection ->
            val bus = connection.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            // A portal that is not running yet still counts if D-Bus can start it on demand.
            bus.NameHasOwner(PORTAL_BUS) || PORTAL_BUS in bus.ListActivatableNames()
        }
    } catch (e: Exception) {
        // A missing session bus or any D-Bus error reads as no portal.
        false
    }
}
