package com.drabenex.desktop.data

import java.io.IOException

/**
 * HTTP neuspeh sa statusnim kodom.
 */
class HttpError(val code: Int, message: String = "Server je vratio HTTP $code") : IOException(message)
