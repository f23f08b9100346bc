/*
 * Checks three rules directly: how a window size fits the screen, how the daemon's preflight exit
 * code and stderr map to a warning, and how KeyVault's status follows the keyring's master key and
 * the data file.
 */
package app.analytics

import ai.garvozo.clampToScreen
import ai.garvozo.data.LibSecretKeyring
import app.analytics.KeyVaultState.Status
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class RulesTest {
    @Test
    fun `clampToScreen keeps what fits and leaves the margin free otherwise`() {
        assertEquals(WindowSize(1100, 800), clampToScreen(1100, 800, 1920, 1080))
        // 1400 - 24 = 1376 and 800 - 24 = 776: 24 is taken off each dimension.
        assertEquals(WindowSize(1376, 776), clampToScreen(1920, 1080, 1400, 800))
        // 10 - 24 and 24 - 24 leave nothing, and the result never drops below 1x1.
        assertEquals(WindowSize(1, 1), clampToScreen(1100, 800, 10, 24))
    }

    @Test
    fun `the daemon's check maps to the warning's kind`() {
        // Exit 0 means no warning, whatever stderr says.
        assertNull(preflightWarning(0, "vulkan"))
        assertEquals(PreflightIssue.VULKAN_MISSING, preflightWarning(1, "libvulkan.so.1: not found")?.kind)
        assertEquals("VCRUNTIME140_1.dll", preflightWarning(3, "cannot load VCRUNTIME140_1.dll")?.takeIf { it.kind == PreflightIssue.CRT_MISSING }?.dependency)
        // The detail is the last non-empty stderr line.
        assertEquals("device busy", preflightWarning(2, "starting\ndevice busy\n")?.takeIf { it.kind == PreflightIssue.GENERIC }?.detail)
        // Empty stderr falls back to exit and the code.
        assertEquals("exit 5", preflightWarning(5, "")?.detail)
    }

    @Test
    fun `the vault creates its key on a first start, and has lost it when data is left without it`() {
        tempHome()
        // No key and no data: status creates the key.
        LibSecretKeyring.clear("ai.garvozo.app", "master-key")
        assertEquals(Status.Usable, KeyVault.status())
        assertNotNull(LibSecretKeyring.lookup("ai.garvozo.app", "master-key"))
        KeyVault.encryptedDataFile.writeText("sealed")
        assertEquals(Status.Usable, KeyVault.status())
        LibSecretKeyring.clear("ai.garvozo.app", "master-key")
        // Data without its key reads as Lost.
        assertEquals(Status.Lost, KeyVault.status())
    }
}
