/*
 * Sends one HTTP request on a background thread and reports the result to either a
 * ResponseListener or an ErrorListener, posting most results back to the main thread. execute()
 * copies function and urlString, then runs performRequest on a new single-thread executor.
 * performRequest picks the URL, sets the JSON, authorization and signed headers, writes a
 * multipart, JSON or empty body, and reads the reply. Replies then reach one of the deliver
 * methods through a main-looper Handler. When useCache is set, GET replies are read from and
 * stored in a JSON cache keyed by the function path. A 401 or 403 reply can also change the stored
 * login or lock state and show a dialog on the weakly held Activity. requestStream and writer hold
 * state only while a multipart upload runs, so the part writers run after both are set, ending
 * with finishMultipart.
 */
package app.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import app.account.CipherHelper
import com.tortetor.authentication.LoginActivity
import com.tortetor.utils.TorteTor
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors

class HttpRequest {
    /**
     * A full URL, used only when function is empty; both function-based constructors set it to "".
     */
    private val urlString: String
    private val method: String
    /**
     * Path appended to baseUrl; it is a var because setFunction replaces it before sending again.
     */
    private var function: String
    private val body: JSONObject?
    private val listener: ResponseListener?
    private var errorListener: ErrorListener? = null
    /**
     * Null when the given context is not an Activity: the cast throws and the catch yields null.
     * The weak reference does not keep the Activity alive while a request is pending.
     */
    private val contextRef: WeakReference<Activity>?
    private val files: Array<String>?
    private var requestStream: OutputStream? = null
    /**
     * Part headers and text go through writer, while file bytes go straight to requestStream, so
     * writer must be flushed before raw bytes are written.
     */
    private var writer: PrintWriter? = null
    /**
     * Joined to function with no separator, so function carries its own leading slash, as in
     * "/auth".
     */
    private val baseUrl: String?
    private val useCache: Boolean

    /**
     * Used by callers that want separate onSuccess and onFailure callbacks.
     */
    constructor(baseUrl: String?, function: String, method: String, body: JSONObject?, files: Array<String>?, useCache: Boolean, context: Context?, listener: ResponseListener?) {
        this.function = function
        this.method = method.uppercase(Locale.getDefault())
        this.body = body
        this.listener = listener
        this.files = files
        this.useCache = useCache
        this.urlString = ""
        this.contextRef = try { WeakReference(context as Activity) } catch (ignored: Exception) { null }
        this.baseUrl = baseUrl
    }
    /**
     * listener stays null here, so every result goes to errorListener.onResult, with a null error
     * on success.
     */
    constructor(baseUrl: String?,function: String, method: String, body: JSONObject?,files: Array<String>?,useCache: Boolean, context: Context?, listener: ErrorListener?) {
        this.function = function
        this.method = method.uppercase(Locale.getDefault())
        this.body = body
        this.errorListener = listener
        this.files = files
        this.useCache = useCache
        this.listener = null
        this.urlString = ""
        this.contextRef = try { WeakReference(context as Activity) } catch (ignored: Exception) { null }
        this.baseUrl = baseUrl
    }

    /**
     * With function empty, none of the JSON headers are set. Because urlString is not empty, no
     * Authorization header is added either.
     */
    constructor(urlString: String, method: String, body: JSONObject?, context: Context?, listener: ResponseListener?) {
        this.method = method.uppercase(Locale.getDefault())
        this.function = ""
        this.body = body
        this.listener = listener
        this.files = null
        this.useCache = false
        this.urlString = urlString
        this.contextRef = try { WeakReference(context as Activity) } catch (ignored: Exception) { null }
        this.baseUrl = null
    }

    /**
     * Each call starts a new request at once, so calling it twice sends two requests.
     */
    fun setFunction(function: String) {
        this.function = function
        execute()
    }

    interface ResponseListener {
        fun onSuccess(code: Int, json: JSONObject?)
        fun onFailure(message: String?, code: Int, json: JSONObject?)
    }

    interface ErrorListener {
        fun onResult(error: String?, code: Int, json: JSONObject?)
    }

    /**
     * The part header is flushed before the file is copied, so it comes before the file bytes on
     * the shared stream.
     */
    private fun writeFilePart(fieldName: String, file: File) {
        val fileName = file.name
        writer!!.append("--").append(boundary).append("\r\n")
        writer!!.append("Content-Disposition: form-data; name=\"").append(fieldName)
            .append("\"; filename=\"").append(fileName).append("\"").append("\r\n")
        writer!!.append("Content-Type: ")
            .append(URLConnection.guessContentTypeFromName(fileName)).append("\r\n")
        writer!!.append("Content-Transfer-Encoding: binary").append("\r\n")
        writer!!.append("\r\n")
        writer!!.flush()

        val inputStream = FileInputStream(file)
        val buffer = ByteArray(4096)
        var bytesRead: Int
        // Copies the file in chunks of up to 4096 bytes until read returns -1.
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            requestStream!!.write(buffer, 0, bytesRead)
        }
        requestStream!!.flush()
        inputStream.close()
        // This CRLF ends the file content, ahead of the next delimiter or the closing one.
        writer!!.append("\r\n")
        writer!!.flush()
    }

    /**
     * Each part begins with "--" plus the boundary, and its value ends with a CRLF.
     */
    private fun writeTextPart(fieldName: String, value: String) {
        writer!!.append("--$boundary").append("\r\n")
        writer!!.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"").append("\r\n")
        writer!!.append("Content-Type: text/plain; charset=").append("utf8").append("\r\n")
        writer!!.append("\r\n")
        writer!!.append(value).append("\r\n")
        writer!!.flush()
    }

    /**
     * Runs on the executor thread. A cache hit calls the listener directly on this thread, while
     * the network paths post to handler.
     */
    private fun performRequest(function: String,urlString:String,handler: Handler) {
        try {
            // Cached GET responses are served without a network round trip
            if (this.useCache && this.method == "GET") {
                val cached = TorteTor.getInstance().imageCache.getCachedJson(function)
                if (cached != null) {
                    if (this.listener != null) {
                        this.listener.onSuccess(200,cached)
                    } else {
                        this.errorListener!!.onResult(null,200,cached)
                    }
                    return
                }
            }

            // function takes priority over urlString. If both are empty, "Bad URL" is reported
            // with code 503 and no connection is opened.
            val url: URL?
            if (function != "") {
                // Android's client percent-encodes a space in the URL (a search query's); the JDK's sends it raw.
                url = URL((baseUrl + function).replace(" ", "%20"))
            } else if (urlString.isNotEmpty()) {
                url = URL(urlString)
            } else {
                if (this.listener != null) {
                    this.listener.onFailure("Bad URL",503,null)
                } else {this.errorListener!!.onResult("Bad URL", 503, null)}
                return
            }

            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = this.method
            } catch (e: ProtocolException) {
                // Android's HttpURLConnection takes PATCH; the JDK's (the JVM host's) refuses the
                // name, though it sends whatever method its field holds
                val methodField = HttpURLConnection::class.java.getDeclaredField("method")
                methodField.isAccessible = true
                methodField.set(conn, this.method)
            }
            // Both timeouts are in milliseconds: 30 s to read and 45 s to connect.
            conn.readTimeout = 30000
            conn.connectTimeout = 45000
            // For a multipart upload, Content-Type is replaced later with the multipart value.
            if (function != "") {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("User-Agent", "android/" + TorteTor.appVariant + "/" + TorteTor.getAppVersionCode())
            }
            // A logged-in session takes priority for function-based requests. Otherwise /auth uses
            // the body's username and password: "ann" and "pw" give "ann:pw", which encodes to
            // "YW5uOnB3". NO_WRAP keeps the header on one line.
            if (TorteTor.isLoggedIn() && urlString == "") {
                val authData = TorteTor.getAccountId().toString() + ":" + TorteTor.getSessionToken()
                val encoded = Base64.encodeToString(authData.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
                conn.addRequestProperty("Authorization", "Basic " + encoded)
            } else if (function == "/auth" && body != null) {
                val authData = body.getString("username") + ":" + body.getString("password")
                val encoded = Base64.encodeToString(authData.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
                conn.addRequestProperty("Authorization", "Basic " + encoded)
            } else if (function == "/auth/facebook" && this.method == "GET") {
                // A GET sends no body, so on this path the body only supplies the id and token for
                // this header.
                val authData = this.body!!.getString("id") + ":" + this.body.getString("token")
                val encoded = Base64.encodeToString(authData.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
                conn.addRequestProperty("Authorization", "Basic " + encoded)
            }

            // Signed request headers checked by the server
            val timestamp = System.currentTimeMillis().toString() + ""
            // The timestamp sent in the next header must be the same value that went into this
            // hash.
            conn.addRequestProperty("validation", CipherHelper.instance.sha256Hex(TorteTor.getDeviceID() + TorteTor.validationSalt + TorteTor.getAppVersionCode() + timestamp))
            conn.addRequestProperty("timestamp", timestamp)
            conn.addRequestProperty("device", TorteTor.getDeviceID().toString() + "")

            // Three body modes: multipart when there are files; raw JSON when there is a body and
            // the method is not GET; otherwise a bare connect.
            if (this.files != null && files.size > 0) {
                conn.useCaches = false
                conn.doOutput = true
                conn.doInput = true
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Reading the output stream starts the request, so every header must already be
                // set at this point.
                this.requestStream = conn.outputStream
                this.writer = PrintWriter(OutputStreamWriter(this.requestStream, "utf8"), true)
                if (body != null) {
                    // Each body key becomes a text part holding its value as a string; a key that
                    // throws JSONException is left out.
                    for (key in body.keys()) {
                        try {
                            val value = "" + body.get(key)
                            this.writeTextPart(key, value)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                // Files are sent under the field names file0, file1, and so on, in array order.
                files.forEachIndexed { index, path ->
                    this.writeFilePart("file$index", File(path))
                }
                this.finishMultipart()
                // Only the file sizes are counted toward data usage, not the headers or text
                // parts.
                TorteTor.addDataUsage(files.sumOf { File(it).length() })
            } else if (this.body != null && this.method != "GET") {
                conn.doOutput = true
                val bodyWriter = OutputStreamWriter(conn.outputStream)
                bodyWriter.write(this.body.toString())
                bodyWriter.flush()
                // Data usage counts the JSON text's bytes.
                TorteTor.addDataUsage(this.body.toString().toByteArray().size.toLong())
            } else {
                conn.connect()
            }
            // Reading responseCode completes the send and waits for the status.
            val status = conn.responseCode
            // Any 2xx reply is read in full. A reply that is not JSON still counts as a success,
            // delivered with null json.
            if (status in 200..299) {
                val stream = BufferedInputStream(conn.inputStream)
                val response = readAll(stream)
                TorteTor.addDataUsage(response.toByteArray().size.toLong())
                var jsonObject: JSONObject?
                try {
                    jsonObject = JSONObject(response)
                } catch (e: Exception) {
                    handler.post { this.deliverUnparsedSuccess(status) }
                    return
                }
                // Only parsed GET replies are cached, under the same function key that the cache
                // lookup uses.
                if (this.useCache && this.method == "GET") {
                    TorteTor.getInstance().imageCache.cacheJson(function, jsonObject)
                }
                handler.post { this.deliverSuccess(status, jsonObject) }
            } else {
                // Other status codes are read from the error stream. If that text is not JSON, the
                // outer catch reports it with code 0.
                val stream = BufferedInputStream(conn.errorStream)
                val response = readAll(stream)
                TorteTor.addDataUsage(response.toByteArray().size.toLong())
                val errorObj = JSONObject(response)
                // A 401 logs the user out and, if the Activity is still alive, shows a dialog
                // whose confirm action opens LoginActivity.
                if (status == 401) {
                    // Only the app's own servers end the session
                    if (url.host.contains("hauntlens") || url.host.contains("10") || url.host.contains("test")) {
                        TorteTor.logoutWithError()
                        if (this.contextRef?.get() != null) {
                            TorteTor.showConfirmDialog(this.contextRef.get(), "NotLoggedIn") { this.startLoginActivity() }
                        }
                    }
                } else if (status == 403) {
                    // A 403 locks the account only when "locked" holds a future time in
                    // milliseconds. A missing key or a past time changes nothing.
                    try {
                        val lockedTime = errorObj.getLong("locked")
                        if (lockedTime > System.currentTimeMillis()) {
                            TorteTor.setBoolForAllApps("locked", true)
                            TorteTor.setLongForAllApps("lockedExpiry", lockedTime)
                            if (this.contextRef?.get() != null) {
                                TorteTor.showConfirmDialog(this.contextRef.get(), "YourAccountHasBeenBlocked") { this.finishActivity() }
                            }
                        }
                    } catch (_: Exception) { }
                }
                // The error is delivered for every non-2xx status, after any logout or lock
                // handling above.
                handler.post { this.deliverError(errorObj, status) }
            }
        } catch (e: Exception) {
            // Any exception is reported with code 0, the exception's text as the message, and an
            // empty JSON object.
            e.printStackTrace()
            handler.post { this.deliverException(e) }
        }
    }

    private fun deliverUnparsedSuccess(status: Int) {
        if (this.listener != null) {
            this.listener.onSuccess(status,null)
        } else {
            this.errorListener!!.onResult(null,status,null)
        }
    }

    /**
     * If listener is set, onSuccess returns Unit, which is not null, so the elvis branch is
     * skipped. If listener is null, the call yields null and errorListener receives the result.
     */
    private fun deliverSuccess(status:Int, json: JSONObject?) {
        listener?.onSuccess(status,json) ?: errorListener?.onResult(null,status,json)
    }

    /**
     * Errors are swallowed, for example when the Activity has already been collected.
     */
    private fun startLoginActivity() {
        try {
            val intent = Intent(this.contextRef!!.get(), LoginActivity::class.java)
            this.contextRef.get()!!.startActivity(intent)
        } catch (e: Exception) { }
    }

    private fun finishActivity() {
        try {
            this.contextRef!!.get()!!.finish()
        } catch (e: Exception) { }
    }

    /**
     * optString gives "" when the reply has no "error" key.
     */
    private fun deliverError(errorObj: JSONObject, status: Int) {
        try {
            if (this.listener != null) {
                this.listener.onFailure(errorObj.optString("error"), status, errorObj)
            } else {
                this.errorListener!!.onResult(errorObj.optString("error"), status, errorObj)
            }
        } catch (e: Exception) { }
    }

    private fun deliverException(e: Exception) {
        if (this.listener != null) {
            this.listener.onFailure(e.toString(), 0, JSONObject())
        } else {
            this.errorListener!!.onResult(e.toString(), 0, JSONObject())
        }
    }

    /**
     * The closing delimiter is "--" + boundary + "--"; the CRLF before it ends the last part, so no
     * other goes in between (it would be read as the last part's content). Closing the writer also
     * closes the connection's output stream.
     */
    private fun finishMultipart() {
        writer!!.append("--$boundary--").append("\r\n")
        writer!!.close()
    }

    /**
     * The handler is bound to the main looper, so posted results run on the UI thread. function
     * and urlString are copied first, so the worker uses the values current at this call.
     */
    fun execute() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val urlString = this.urlString
        val function = this.function
        executor.execute { performRequest(function,urlString,handler) }
    }

    companion object {
        /**
         * Marks part edges in both the Content-Type header and every delimiter, so it must not
         * appear inside any part's content.
         */
        private const val boundary = "--------------------------385268511887432987672305"

        /**
         * Lines are joined without separators, so "a\nb" becomes "ab". An IOException ends reading
         * and returns whatever was read up to that point.
         */
        fun readAll(stream: InputStream?): String {
            val reader = BufferedReader(InputStreamReader(stream))
            val builder = StringBuilder()
            var line: String?
            try {
                while (reader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return builder.toString()
        }
    }
}
