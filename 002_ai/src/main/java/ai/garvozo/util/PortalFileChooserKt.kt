/*
 * Picks a save location through the desktop portal when PortalSupport reports it available,
 * otherwise through a blocking AWT save dialog; null means cancelled or failed.
 */
@file:JvmName("PortalFileChooserKt")

package ai.garvozo.util

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import platform.PortalSupport

fun chooseSaveLocation(title: String, fileName: String): File? {
    // A null from the portal is returned as is; the AWT dialog is not tried as a fallback.
    if (PortalSupport.isAvailable()) return PortalFileChooser.saveFile(title, fileName)
    val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
    dialog.file = fileName
    dialog.isVisible = true
    // A null directory or file name means the dialog was closed without choosing.
    val dir = dialog.directory ?: return null
    val file = dialog.file ?: return null
    return File(dir, file)
}
