/*
 * Sends HTTP requests described by a Request object and turns each reply into that request's
 * Response type. The public entry points differ only in base URL and timeout, and all delegate to
 * the private request, which runs the blocking connection work on the IO dispatcher and awaits it.
 * When the request has multipart file parameters, the body is sent as multipart/form-data.
 * Otherwise any params are written as one UTF-8 string. The reply text is parsed as JSON and
 * passed to createResponse with the HTTP status, or with a negative or timeout code when sending,
 * reading or parsing fails.
 */
package com.lannenex.mati_kyc_sdk.server

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so callers use the shared instance from the companion object.
 */
class RequestManager private constructor() {

    /**
     * Endpoint paths are appended to these roots by plain concatenation, with no separator added.
     */
    private val mBaseUrl = "https://api.kyc-provider.example/"

    private val mUrl = mBaseUrl + "api/v1/"
    private val mPrivateUrl = mBaseUrl + "v2/"
    private val mUploadUrl = "https://media.kyc-provider.example/"
    private val mPrivateUrlV1 = mBaseUrl + "v1/"
    
    suspend fun <T : Response> baseRequest(pRequest: Request<T>): T? {
        // 20000 ms applies to both the connect timeout and the read timeout.
        return request(mBaseUrl, pRequest, 20000)
    }

    suspend fun <T : Response> request(pRequest: Request<T>): T? {
        return request(mUrl, pRequest, 20000)
    }

    suspend fun <T : Response> privateRequest(pRequest: Request<T>): T? {
        return request(mPrivateUrl, pRequest, 20000)
    }

    suspend fun <T : Response> uploadRequest(pRequest: Request<T>): T? {
        // Uploads get 120000 ms, six times the 20000 ms that the other entry points use, for
        // connect and read alike.
        return request(mUploadUrl, pRequest, 120000)
    }

    suspend fun <T : Response> privateRequestV1(pRequest: Request<T>): T? {
        return request(mPrivateUrlV1, pRequest, 20000)
    }

    /**
     * Every path ends in createResponse, so the awaited value is the caller's response type.
     * Failures map to codes: -1 for write, read or JSON errors, 408 for socket timeouts and -2 for
     * other I/O errors.
     */
    private suspend fun <T : Response> request(pBaseUrl: String, pRequest: Request<T>,
                                       pTimeOutDur: Int): T = GlobalScope.async(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(pBaseUrl + pRequest.endpoint)

            connection = url.openConnection() as HttpURLConnection

            connection!!.useCaches = false
            // Chunked streaming sends the body in 1024-byte chunks without a preset
            // Content-Length, so the connection does not buffer the whole body first.
            connection.setChunkedStreamingMode(1024)
            connection.requestMethod = pRequest.methodName
            connection.connectTimeout = pTimeOutDur
            connection.readTimeout = pTimeOutDur

            val multipartParams = pRequest.multipartParams
            // A non-empty multipart map selects form-data encoding, and plain params then become
            // text parts.
            if (multipartParams.isNotEmpty()) {
                connection.doInput = true
                connection.doOutput = true

                val lineEnd = "\r\n"
                val twoHyphens = "--"
                // Each part starts with "--" plus this boundary, and the body ends with "--"
                // boundary "--", matching the Content-Type header below.
                val boundary = "*****"

                var bytesRead: Int
                var bytesAvailable: Int
                var bufferSize: Int
                var buffer: ByteArray?
                val maxBufferSize = 1024 * 128

                connection.setRequestProperty("Connection", "Keep-Alive")
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")

                // Caller headers are set after Content-Type, so a caller header with the same name
                // replaces it.
                for ((key, value) in pRequest.headers) {
                    connection.setRequestProperty(key, value)
                }

                val os = DataOutputStream(connection.outputStream)
                for ((key, value) in pRequest.params) {
                    os.writeBytes(twoHyphens + boundary + lineEnd)
                    // Text fields are encoded as UTF-8 bytes, whereas writeBytes keeps only the
                    // low byte of each char.
                    os.write(("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd + lineEnd + value + lineEnd).toByteArray(StandardCharsets.UTF_8))
                }
                if (!pRequest.multipartParams.containsKey("")) {
                    for ((key, dataFile) in pRequest.multipartParams) {
                        os.writeBytes(twoHyphens + boundary + lineEnd)
                        os.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + dataFile.fileName + "\"" + lineEnd)
                        // A Content-Type line is added only when the file's type is non-null and
                        // not blank.
                        if (dataFile.type != null && !dataFile.type!!.trim { it <= ' ' }.isEmpty()) {
                            os.writeBytes("Content-Type: " + dataFile.type + lineEnd)
                        }
                        os.writeBytes(lineEnd)

                        val fileInputStream = FileInputStream(File(dataFile.filePath))
                        bytesAvailable = fileInputStream.available()

                        // Each pass reads at most 128 KiB, so a file reporting 300000 available
                        // bytes gets a 131072-byte buffer.
                        bufferSize = Math.min(bytesAvailable, maxBufferSize)
                        buffer = ByteArray(bufferSize)

                        bytesRead = fileInputStream.read(buffer, 0, bufferSize)

                        try {
                            while (bytesRead > 0) {
                                try {
                                    os.write(buffer, 0, bufferSize)
                                } catch (pE: OutOfMemoryError) {
                                    pE.printStackTrace()
                                    return@async pRequest.createResponse(-1, JSONObject())
                                }

                                bytesAvailable = fileInputStream.available()
                                bufferSize = Math.min(bytesAvailable, maxBufferSize)
                                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                            }
                        } catch (pE: IOException) {
                            pE.printStackTrace()
                            return@async pRequest.createResponse(-1, JSONObject())
                        } finally {
                            // The file stream is closed whether copying finishes or returns early.
                            fileInputStream.close()
                        }

                        os.writeBytes(lineEnd)
                    }
                }

                os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

                os.flush()
                os.close()
            } else {

                // Without multipart data, headers are set as given and no Content-Type is forced.
                if (pRequest.headers != null && !pRequest.headers.isEmpty()) {
                    for ((key, value) in pRequest.headers) {
                        connection.setRequestProperty(key, value)
                    }
                }

                // A body is written only when params exist, and its text comes from paramsString.
                if (pRequest.params != null && !pRequest.params.isEmpty()) {
                    connection.doInput = true
                    connection.doOutput = true
                    val os = connection.outputStream
                    val writer = BufferedWriter(OutputStreamWriter(os, StandardCharsets.UTF_8))
                    
                    writer.write(pRequest.paramsString)

                    writer.flush()
                    writer.close()

                    os.flush()
                    os.close()
                }
            }
            // 2xx and 304 responses are read from the normal stream, matching Response.isSuccess.
            // Other statuses read errorStream, or an empty reader when the server sent no error
            // body.
            val br = if (connection.responseCode in 200..299 || connection.responseCode == 304) {
                BufferedReader(InputStreamReader(connection.inputStream))
            } else {
                val errorStream = connection.errorStream
                BufferedReader(if (errorStream != null) InputStreamReader(errorStream) else StringReader(""))
            }
            val sb = StringBuilder()
            try {
                // Lines are joined without separators, so line breaks are dropped before parsing.
                var output = br.readLine()
                while (output != null) {
                    sb.append(output)
                    output = br.readLine()
                }
            } catch (pE: IOException) {
                pE.printStackTrace()
                return@async pRequest.createResponse(-1, JSONObject())
            }

            try {
                // A top-level JSON array is wrapped in an object under the "array" key
                val jResponse: JSONObject = when {
                    // An empty body becomes an empty object, so createResponse still receives the
                    // real status code.
                    sb.isEmpty() -> JSONObject()
                    sb.toString().startsWith("[") -> {
                        val array = JSONArray(sb.toString())
                        JSONObject().apply { put("array", array) }
                    }
                    else -> JSONObject(sb.toString())
                }
                return@async pRequest.createResponse(connection.responseCode, jResponse)
            } catch (pE: JSONException) {
                pE.printStackTrace()
                return@async pRequest.createResponse(-1, JSONObject())
            }
        } catch (pE: SocketTimeoutException) {
            pE.printStackTrace()
            // This must precede the IOException catch because SocketTimeoutException is a subclass
            // of it. Here a timeout is reported as 408 without any server sending that status.
            return@async pRequest.createResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT, JSONObject())
        } catch (pE: IOException) {
            pE.printStackTrace()
            return@async pRequest.createResponse(-2, JSONObject())
        } finally {
            // The connection is released on every path, including the early returns.
            connection?.disconnect()
        }
    }.await()!!

    companion object {

        /**
         * The instance is created on first access, and lazy's default synchronized mode ensures
         * every caller shares one instance.
         */
        val instance: RequestManager by lazy { RequestManager() }
    }
}
