/*
 * Overwrites the file with the given JSON text, written as UTF-8 by writeText.
 */
package com.drabenex.desktop.ui.screens

import java.io.File

fun writeBackup(file: File, json: String) {
    file.writeText(json)
}
