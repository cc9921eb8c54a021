package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel

/** Chaînes visibles renumérotées selon leur position (copie seulement si le numéro change). */
internal fun visibleNumbered(browser: ChannelBrowser, version: Int): List<Channel> =
    browser.visible(version).mapIndexed { i, c ->
        if (c.num == i + 1) c else c.copy(num = i + 1)
    }
