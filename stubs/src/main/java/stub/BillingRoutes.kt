package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The plans a checkout or a plan change may name. */
private val paidPlans = setOf("Pro", "Business")

/**
 * Billing, a plain stand-in that takes no payment: its pages say so, every account stays on the
 * plan it has, a discount code is never valid, and a paid plan (set only by a test) has its
 * cancellation or change scheduled for the end of the cycle, which never comes here.
 */
fun Route.billingRoutes(stub: BackendStub) {
    // The pages the app opens in the browser.
    for (page in listOf("/pricing", "/checkout", "/billing/manage")) {
        get(page) { call.respondText("Garvozo backend stand-in: no payment is taken here, the plan stays as it is.") }
    }

    post("/billing/portal") {
        stub.caller(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        call.respond(buildJsonObject { put("portalUrl", "${call.origin()}/billing/manage") })
    }

    post("/billing/checkout") {
        stub.caller(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        val plan = call.receive<JsonObject>().string("planType")
        if (plan !in paidPlans) return@post call.respond(HttpStatusCode.BadRequest, errorBody("invalid_plan"))
        call.respond(buildJsonObject { put("checkoutUrl", "${call.origin()}/checkout?plan=$plan") })
    }

    post("/billing/discount/validate") {
        stub.caller(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        call.respond(HttpStatusCode.BadRequest, errorBody("invalid_discount"))
    }

    post("/billing/change-plan") {
        val account = stub.caller(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        val plan = call.receive<JsonObject>().string("planType")
        if (account.plan !in paidPlans) return@post call.respond(HttpStatusCode.BadRequest, errorBody("no_subscription"))
        if (plan !in paidPlans) return@post call.respond(HttpStatusCode.BadRequest, errorBody("invalid_plan"))
        call.respond(
            buildJsonObject {
                put("effectiveImmediately", false)
                put("scheduledFor", cycleEnd())
                putJsonObject("pendingPlan") {
                    put("plan", plan)
                    put("effectiveAt", cycleEnd())
                }
            },
        )
    }

    // An unpaid account has nothing to cancel, so nothing is scheduled.
    post("/billing/cancel") {
        val account = stub.caller(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        call.respond(buildJsonObject { if (account.plan in paidPlans) put("scheduledAt", cycleEnd()) })
    }
}

/** The end of the current monthly cycle. */
private fun cycleEnd(): String = LocalDate.now().plusMonths(1).withDayOfMonth(1).toString()

/** This stand-in's own address, as the call reached it. */
private fun ApplicationCall.origin(): String = "http://${request.local.localAddress}:${request.local.localPort}"
