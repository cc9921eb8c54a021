package com.drabenex.desktop.data

import java.io.IOException

/** Thrown when the LaraTV API is not available. */
class NotLaraServer : IOException("LaraTV API not available")
