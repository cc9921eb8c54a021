/*
 * Lists the available channel orderings; the enum itself carries no sorting logic.
 */
package com.drabenex.desktop.data

enum class ChannelSort {
    CUSTOM, NUMBER, NAME_AZ, NAME_ZA, FAVORITES_FIRST
}
