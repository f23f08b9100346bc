package app.analytics

import ai.garvozo.data.LibSecretKeyring
import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

// One class per gate: Koin starts once per JVM.

class NoVaultTest {
    @Test
    fun `without a reachable secret service only the blocking dialog shows and Exit ends the app`() {
        tempHome()
        // No secret service answers on this bus path.
        setenv("DBUS_SESSION_BUS_ADDRESS", "unix:path=/nonexistent")
        val app = AppRun()
        app.await("No credential vault")
        assertFalse("Start recording" in app.texts())
        app.click("Exit")
        assertTrue(app.exited())
    }
}

class VaultLostTest {
    @Test
    fun `a key lost while its data is on disk offers the wipe, which deletes both and exits`() {
        tempHome()
        // No key, but sealed data on disk: the state RulesTest expects to be Lost.
        LibSecretKeyring.clear("ai.garvozo.app", "master-key")
        KeyVault.encryptedDataFile.writeText("sealed")
        val app = AppRun()
        app.await("Encryption key lost")
        assertFalse("Start recording" in app.texts())
        app.click("Delete data and exit")
        assertTrue(app.exited())
        assertFalse(KeyVault.encryptedDataFile.exists())
        assertNull(LibSecretKeyring.lookup("ai.garvozo.app", "master-key"))
    }
}

class VaultUnreadableTest {
    @Test
    fun `a key in a locked keyring gets the unreadable dialog and its data is kept, though another keyring takes writes`() {
        val home = tempHome()
        // A session bus and gnome-keyring of this test's own, so locking it touches no other test;
        // without a display the bus's unlock prompter fails at once, as in test.sh, instead of waiting.
        val bus = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").apply { environment() -= "DISPLAY" }.start()
        val address = bus.inputStream.bufferedReader().readLine()
        val keyring = ProcessBuilder("gnome-keyring-daemon", "--foreground", "--unlock", "--components=secrets")
            .apply { environment() += mapOf("DBUS_SESSION_BUS_ADDRESS" to address, "XDG_DATA_HOME" to home.path, "XDG_RUNTIME_DIR" to home.path) }
            .redirectErrorStream(true).start()
        try {
            // --unlock reads the password from stdin; closing the stream lets the daemon go on.
            keyring.outputStream.writer().use { it.write("garvozo") }
            // This waits until the daemon owns the secrets name on this bus, before any keyring
            // call.
            waitFor { true.takeIf { "true" in run("dbus-send", "--bus=$address", "--print-reply", "--dest=org.freedesktop.DBus", "/", "org.freedesktop.DBus.NameHasOwner", "string:org.freedesktop.secrets") } }
            // Set before the keyring calls below, so that they reach this test's daemon.
            setenv("DBUS_SESSION_BUS_ADDRESS", address)
            LibSecretKeyring.store("ai.garvozo.app", "master-key", "00")
            KeyVault.encryptedDataFile.writeText("sealed")
            // The key stays only in a copy of the keyring, which the daemon finds locked; the login one, unlocked, takes the probe.
            File(home, "keyrings/login.keyring").copyTo(File(home, "keyrings/vault.keyring"))
            // A folder time the daemon has not seen, so its next call scans the folder and finds the copy.
            File(home, "keyrings").setLastModified(1000)
            // Cleared from the login keyring, the key is left only in the locked copy.
            LibSecretKeyring.clear("ai.garvozo.app", "master-key")
            val app = AppRun()
            app.await("Keyring unreadable")
            // Unlike a lost key, an unreadable one offers no wipe.
            assertFalse("Delete data and exit" in app.texts())
            app.click("Exit")
            assertTrue(app.exited())
            assertTrue(KeyVault.encryptedDataFile.exists())
        } finally {
            // The daemons are ended even when the test fails.
            keyring.destroy()
            bus.destroy()
        }
    }
}
