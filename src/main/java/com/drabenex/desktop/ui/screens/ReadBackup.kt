/*
 * Returns the whole backup file as one string, read with Kotlin's readText, which decodes UTF-8.
 */
package com.drabenex.desktop.ui.screens

import java.io.File

fun readBackup(file: File): String = file.readText()
