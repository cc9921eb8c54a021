/*
 * Names the two login form inputs that can be flagged with an error.
 */
package com.drabenex.desktop.ui.screens

internal enum class ErrorField { SERVER, PASSWORD }
