package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One keyword list of an account, answered in the form of the app's KeywordListDto. */
private class KeywordList(val id: String, val name: String) {
    val createdAt = System.currentTimeMillis()
    val keywords = mutableListOf<JsonObject>()

    fun json() = buildJsonObject {
        put("id", id)
        put("name", name)
        put("keywords", JsonArray(keywords.toList()))
        put("createdAt", createdAt)
    }
}

/** Keyword lists per account, in memory: list them, create one, add a keyword to one. */
fun Route.keywordRoutes(stub: BackendStub) {
    // Account id → its lists, oldest first; each account's list is guarded by itself.
    val lists = ConcurrentHashMap<String, MutableList<KeywordList>>()

    get("/keyword-lists") {
        val account = stub.caller(call) ?: return@get call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        val own = lists.getOrPut(account.id) { mutableListOf() }
        call.respond(synchronized(own) { JsonArray(own.map { it.json() }) })
    }

    post("/keyword-lists") {
        val account = stub.caller(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        val name = call.receive<JsonObject>().string("name").trim()
        if (name.isEmpty()) return@post call.respond(HttpStatusCode.BadRequest, errorBody("name_required"))
        val list = KeywordList(randomToken(), name)
        val own = lists.getOrPut(account.id) { mutableListOf() }
        call.respond(HttpStatusCode.Created, synchronized(own) { own += list; list.json() })
    }

    post("/keyword-lists/{id}/keywords") {
        val account = stub.caller(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        val value = call.receive<JsonObject>().string("value").trim()
        if (value.isEmpty()) return@post call.respond(HttpStatusCode.BadRequest, errorBody("value_required"))
        val own = lists.getOrPut(account.id) { mutableListOf() }
        val updated = synchronized(own) {
            own.firstOrNull { it.id == call.parameters["id"] }?.apply {
                keywords += buildJsonObject {
                    put("id", randomToken())
                    put("value", value)
                    put("createdAt", System.currentTimeMillis())
                }
            }?.json()
        }
        call.respond(updated ?: return@post call.respond(HttpStatusCode.NotFound, errorBody("not_found")))
    }
}
