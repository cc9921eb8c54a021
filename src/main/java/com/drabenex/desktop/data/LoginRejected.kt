package com.drabenex.desktop.data

import java.io.IOException

// A remote source answered but refused the login.
open class LoginRejected(message: String) : IOException(message)
