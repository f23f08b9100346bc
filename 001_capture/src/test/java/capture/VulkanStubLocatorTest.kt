/*
 * Checks where VulkanStubLocator finds the `vulkan-stub` folder holding `vulkan-1.dll` under a
 * base folder. The folder is returned only for a Windows OS name, only when the base contains it,
 * and only while `System32` under the system root has no `vulkan-1.dll`. injectIntoPath puts it
 * first in the existing PATH entry.
 */
package capture

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class VulkanStubLocatorTest {
    @Test fun `the stub is put on PATH only on Windows without a system loader`(@TempDir tmp: File) {
        val systemRoot = File(tmp, "Windows")
        val base = File(tmp, "app")
        val stubDir = File(base, "vulkan-stub")
        File(stubDir, "vulkan-1.dll").apply { parentFile.mkdirs(); writeText("") }

        assertNull(VulkanStubLocator.findStubDir(base, "Linux", systemRoot))
        // tmp itself has no `vulkan-stub` folder, so nothing is found.
        assertNull(VulkanStubLocator.findStubDir(tmp, "Windows 11", systemRoot))
        assertEquals(stubDir, VulkanStubLocator.findStubDir(base, "Windows 11", systemRoot))
        // The key's casing is kept, so Windows does not see two PATH variables.
        val env = mutableMapOf("Path" to "C:\\bin")
        VulkanStubLocator.injectIntoPath(env, base, "Windows 11", systemRoot)
        assertEquals(mapOf("Path" to "${stubDir.absolutePath};C:\\bin"), env)

        // Once a system loader exists, the stub folder is no longer returned.
        File(systemRoot, "System32/vulkan-1.dll").apply { parentFile.mkdirs(); writeText("") }
        assertNull(VulkanStubLocator.findStubDir(base, "Windows 11", systemRoot))
    }
}
