/*
 * Process-wide singleton holding the app's mutable session state. Plain vars are read and written
 * directly with no notification. revokedTick, restart and playerOpen are Compose snapshot state,
 * so composables reading them recompose when they change. revoke writes loginError before it
 * schedules the tick increment, so a UI reacting to the new tick already sees the message.
 */
package com.drabenex.desktop.data

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import javax.swing.SwingUtilities

/** Estado global da sessão do app. */
object Session {
    var guideListTitle: String? = null

    var api: XtreamApi? = null

    /** Última categoria escolhida em cada seção (chave = seção, valor = id da categoria). */
    val selectedCategory: MutableMap<String, String> = mutableMapOf()

    /** Mensagem de erro para a tela de login; definida por [revoke]. */
    var loginError: String? = null

    /** Id da conta a ser editada. */
    var editAccountId: String? = null

    /** Contador incrementado na EDT a cada [revoke], para a UI observar. */
    var revokedTick by androidx.compose.runtime.mutableIntStateOf(0)
        /**
         * The private setter means only revoke inside this object can bump the counter, so each
         * change marks exactly one revocation.
         */
        private set

    /** Encerra a sessão: guarda a mensagem para o login e incrementa [revokedTick] na EDT. */
    fun revoke(message: String) {
        loginError = message
        // The increment is queued on the Swing event thread, so revoke may be called from any
        // thread.
        SwingUtilities.invokeLater { revokedTick++ }
    }

    /** Indica se a Tela Inicial está focada. */
    var homeFocused: Boolean = false

    var startupResumeDone: Boolean = false

    /** Contador observável; incrementá-lo pede o reinício da UI. */
    var restart by mutableIntStateOf(0)

    /** Se o player está aberto (observável). */
    var playerOpen by mutableStateOf(false)

    var restoredPreview: Boolean = false

    /** Sessão acabou de ser concedida por login explícito? */
    var freshLogin: Boolean = false
}
