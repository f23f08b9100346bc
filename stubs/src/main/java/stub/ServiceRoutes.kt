package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The summary languages offered, as code and name. */
private val languages = listOf("en" to "English", "de" to "German", "fr" to "French", "es" to "Spanish", "pt" to "Portuguese")

/** What the app reads besides the account: its version policy, the summary languages, the workspaces. */
fun Route.serviceRoutes(stub: BackendStub) {
    get("/version") {
        call.respond(buildJsonObject { put("minimum", stub.minimumVersion); put("latest", stub.latestVersion) })
    }

    get("/languages") {
        call.respond(buildJsonArray { languages.forEach { (code, name) -> addJsonObject { put("code", code); put("name", name) } } })
    }

    // Each account has its one default workspace.
    get("/workspaces") {
        val account = stub.caller(call) ?: return@get call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        call.respond(buildJsonArray { addJsonObject { put("id", "ws-${account.id}"); put("name", "Personal") } })
    }
}
