package com.belmefen.sdk

/**
 * The API answered with HTTP [statusCode] and [message].
 */
class HttpError(val statusCode: Int, message: String) : Error(message)
