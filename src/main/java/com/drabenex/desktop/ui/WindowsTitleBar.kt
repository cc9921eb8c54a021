/*
 * Colours a window's native Windows title bar through DWM. apply() first requests the dark caption
 * mode, then sets the caption, text and border colours from 0xRRGGBB ints converted to COLORREF.
 * It returns whether dark mode was accepted, and returns false off Windows, when dwmapi cannot be
 * loaded, or when a native call throws.
 */
package com.drabenex.desktop.ui

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.awt.Window

/** Applies the app theme to the native Windows caption where DWM supports it. */
object WindowsTitleBar {
    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: HWND, attribute: Int, value: IntByReference, size: Int): Int
    }

    /**
     * Loaded once on first use. It is null if the library cannot be loaded, which makes apply
     * return false.
     */
    private val dwm: Dwm? by lazy {
        runCatching { Native.load("dwmapi", Dwm::class.java) }.getOrNull()
    }

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE_OLD = 19
    private const val DWMWA_BORDER_COLOR = 34
    private const val DWMWA_CAPTION_COLOR = 35
    private const val DWMWA_TEXT_COLOR = 36

    fun apply(window: Window, caption: Int, text: Int): Boolean {
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return false
        val api = dwm ?: return false
        return runCatching {
            val hwnd = HWND(Native.getWindowPointer(window))
            // Attribute 20 is tried first and 19 only if that fails. Because || short-circuits, 19
            // is never sent once 20 succeeds.
            val dark = setAttribute(api, hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, 1) ||
                setAttribute(api, hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_OLD, 1)
            // The results of the colour calls are ignored, so only the dark-mode request decides
            // the return value. For example, caption 0x123456 is sent as 0x563412.
            setAttribute(api, hwnd, DWMWA_CAPTION_COLOR, colorRef(caption))
            setAttribute(api, hwnd, DWMWA_TEXT_COLOR, colorRef(text))
            // The window border takes the caption colour as well.
            setAttribute(api, hwnd, DWMWA_BORDER_COLOR, colorRef(caption))
            dark
        }.getOrDefault(false)
    }

    /** Converts 0xRRGGBB to a Win32 COLORREF (0x00BBGGRR). */
    private fun colorRef(rgb: Int): Int =
        ((rgb and 0xFF) shl 16) or (rgb and 0xFF00) or ((rgb shr 16) and 0xFF)

    /**
     * Passes value by reference as a 4-byte int. DWM returns 0 (S_OK) on success, and any other
     * code counts as failure.
     */
    private fun setAttribute(api: Dwm, hwnd: HWND, attribute: Int, value: Int): Boolean =
        api.DwmSetWindowAttribute(hwnd, attribute, IntByReference(value), 4) == 0
}
