package com.drasaren.app.data.local.storage

import java.io.IOException

/** A non-success HTTP status met while downloading. */
class HttpStatusException(val code: Int, message: String) : IOException(message)
