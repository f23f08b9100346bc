package ai.garvozo.util

import java.awt.Container
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.TextField
import java.awt.Window
import java.awt.event.ActionEvent
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import platform.PortalSupport

class PortalFileChooserTest {
    @Test fun `the first file URI of each answer form becomes the file`() {
        // The map gets a "uris" entry only when a value is given, so null tests a missing key.
        fun first(uris: Variant<*>?) = PortalFileChooser.firstUriAsFile(listOfNotNull(uris?.let { "uris" to it }).toMap())
        val file = File("/tmp/a b.wav")
        // %20 is decoded to a space, and only the first of several URIs is taken.
        assertEquals(file, first(Variant(listOf("file:///tmp/a%20b.wav", "file:///tmp/c.wav"), "as")))
        // A bare array and a lone string are accepted as well as a typed list.
        assertEquals(file, first(Variant(arrayOf("file:///tmp/a%20b.wav"))))
        assertEquals(file, first(Variant("file:///tmp/a%20b.wav")))
        // A URI that is not a file URI gives null, as does an empty list.
        assertNull(first(Variant("https://example.org/a.wav")))
        assertNull(first(Variant(emptyList<String>(), "as")))
        assertNull(first(null))
    }

    // Under Xvfb with the desktop session's bus, where no portal answers.
    @Test @Timeout(60, unit = TimeUnit.SECONDS)
    fun `without a portal the file chosen in the AWT dialog is returned`(@TempDir dir: File) {
        // A reachable portal would skip the AWT dialog, so the test stops here.
        assertFalse(PortalSupport.isAvailable())
        // The AWT-drawn dialog, whose fields can be driven; the GTK one is a native window.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true")
        // Runs off the test thread, because the dialog blocks until it is closed.
        val chosen = CompletableFuture.supplyAsync { chooseSaveLocation("Export", "meeting.txt") }
        // The dialog fills in its fields after it shows; the name field holds the suggested name.
        val dialog = waitFor { Window.getWindows().filterIsInstance<FileDialog>().firstOrNull { it.isShowing } }
        // Matching the field by its text also waits until the dialog has filled it in.
        val name = waitFor { components(dialog).filterIsInstance<TextField>().firstOrNull { it.text == "meeting.txt" } }
        try {
            // A path typed in the name field and Enter choose folder and file.
            EventQueue.invokeAndWait {
                name.text = "$dir/notes.txt"
                // An ACTION_PERFORMED event on the text field is what Enter sends.
                name.dispatchEvent(ActionEvent(name, ActionEvent.ACTION_PERFORMED, name.text))
            }
            assertEquals(File(dir, "notes.txt"), chosen.get(20, TimeUnit.SECONDS))
        } finally {
            // Disposed in finally, so a failed assertion does not leave the dialog open.
            dialog.dispose()
        }
    }

    /**
     * Walks nested containers depth first, so fields inside panels are found.
     */
    private fun components(c: Container): List<Any> = c.components.flatMap { listOf(it) + ((it as? Container)?.let(::components) ?: emptyList()) }

    private fun <T : Any> waitFor(find: () -> T?): T {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        // Polls every 50 ms for up to 20 s.
        while (System.nanoTime() < deadline) find()?.let { return it } ?: Thread.sleep(50)
        error("the file dialog did not open")
    }
}
