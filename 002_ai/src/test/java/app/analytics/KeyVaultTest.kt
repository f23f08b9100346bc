package app.analytics

import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Timeout

// Runs against the gnome-keyring of the D-Bus session that desktop-session.sh starts.
class KeyVaultTest {
    @Test @Timeout(60, unit = TimeUnit.SECONDS)
    fun `the keyring stores, reads back and clears the master key`() {
        assertTrue(KeyVault.reachable())
        // Wiping first starts the test with no key and no data file, whatever earlier runs left.
        KeyVault.wipeForEmergency()
        // A first start (no key, no data) creates the key, which later reads return unchanged.
        assertEquals(KeyVaultState.Status.Usable, KeyVault.status())
        val key = KeyVault.masterKey()
        assertEquals(32, key.size)
        assertContentEquals(key, KeyVault.masterKey())

        KeyVault.encryptedDataFile.writeText("sealed")
        // The wipe removes the data file as well as the key.
        KeyVault.wipeForEmergency()
        assertFalse(KeyVault.encryptedDataFile.exists())
        // The key is gone from the keyring: data written without it now reads as a lost key.
        KeyVault.encryptedDataFile.writeText("sealed")
        assertEquals(KeyVaultState.Status.Lost, KeyVault.status())
        KeyVault.encryptedDataFile.delete()
    }
}
