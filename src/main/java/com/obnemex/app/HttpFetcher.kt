/*
 * Performs one blocking HTTP GET. The given address goes through BackendAddress.url before the
 * connection opens, and caller headers become request properties. Caching is off, and the
 * connection is disconnected in finally, with any failure there ignored.
 */
package com.obnemex.app

import app.util.BackendAddress
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object HttpFetcher {
    // Returns the response body on HTTP 200, null on any other status or error.
    @JvmStatic
    fun httpGet(
        urlStr: String,
        headers: Map<String, String>,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(BackendAddress.url(urlStr)).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.useCaches = false
            headers.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                // The whole body is read into memory as UTF-8. use closes the reader even if
                // reading throws, and that exception lands in the catch, giving null.
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { reader ->
                    reader.readText()
                }
            }
        } catch (_: Exception) {
            null
        } finally {
            runCatching { connection?.disconnect() }
        }
    }
}
