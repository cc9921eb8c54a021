/*
 * Shows a Swing open or save dialog filtered to the given extensions and parented to
 * MainWindow.window. It remembers the folder of the last approved file for later calls. The system
 * look and feel is installed lazily on the first call.
 */
package com.drabenex.desktop.ui

import com.drabenex.desktop.MainWindow
import java.io.File
import javax.swing.JFileChooser
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * System file chooser dialog filtered by [extensions]. [name] pre-fills
 * a suggested file name when saving. Returns null if cancelled.
 */
object FilePicker {
    private var lastDir: File? = null
    /**
     * Set before the attempt, so a failed look-and-feel install is not retried on later calls.
     */
    private var lafSet = false

    fun pick(title: String, extensions: List<String>, save: Boolean = false, name: String? = null): File? {
        if (!lafSet) {
            lafSet = true
            // Any failure here is swallowed and Swing keeps its current look and feel.
            runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
        }
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.FILES_ONLY
            isAcceptAllFileFilterUsed = true
            // The filter label lists the patterns, e.g. ["srt", "ass"] becomes "*.srt, *.ass". The
            // all-files filter stays available as well.
            fileFilter = FileNameExtensionFilter(extensions.joinToString(", ") { "*.$it" }, *extensions.toTypedArray())
            lastDir?.let { currentDirectory = it }
            // The suggested name resolves against currentDirectory, which is lastDir when one is
            // known.
            name?.let { selectedFile = File(currentDirectory, it) }
        }
        val parent = MainWindow.window
        val result = if (save) chooser.showSaveDialog(parent) else chooser.showOpenDialog(parent)
        if (result != JFileChooser.APPROVE_OPTION) return null
        val file = chooser.selectedFile ?: return null
        // lastDir only updates on an approved selection; a cancelled dialog keeps the previous
        // folder.
        lastDir = file.parentFile
        return file
    }
}
