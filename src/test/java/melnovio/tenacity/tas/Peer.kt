package melnovio.tenacity.tas

import backend.Backend
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Another user of the app, who signs in and calls the backend over HTTP as their own app would. */
class Peer(gender: Int, val phone: String = "138" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')) {
    private var token = ""
    val id: Int

    init {
        call("registerSendSmsCode", "phone" to phone)
        val session = call("login", "phone" to phone, "code" to Backend.lastSmsCode(phone)!!).asJsonObject
        token = session["token"].asString
        id = session["id"].asInt
        call("selfUserInfoUpdateGender", "gender" to gender, "code" to "")
    }

    /** The whole answer {code, message, data} of one endpoint. */
    fun post(path: String, vararg fields: Pair<String, Any?>): JsonObject {
        val connection = URL(Backend.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("x-auth-token", token)
        val form = fields.filter { it.second != null }
            .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value.toString(), "UTF-8") }
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.inputStream.use { JsonParser.parseString(it.readBytes().toString(Charsets.UTF_8)).asJsonObject }
    }

    /** The data of an endpoint that must succeed. */
    fun call(path: String, vararg fields: Pair<String, Any?>): JsonElement {
        val answer = post(path, *fields)
        check(answer["code"].asInt == 0) { "$path: ${answer["message"]}" }
        return answer["data"] ?: com.google.gson.JsonNull.INSTANCE
    }
}
