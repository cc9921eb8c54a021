package com.drabenex.desktop.data

/**
 * A sessão foi revogada. Especialização de [LoginRejected].
 */
class SessionRevoked(message: String) : LoginRejected(message)
