package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Credits each plan grants per monthly cycle. */
private val monthlyCredits = mapOf("Free" to 120, "Pro" to 3000, "Business" to 20000)

/** Credits per unit of each feature; the estimates divide the balance by these. */
internal val featureCosts = mapOf("STREAM_PER_MINUTE" to 2, "BATCH_PER_MINUTE" to 1, "FULL_SUMMARY_BASE" to 10, "PARTIAL_SUMMARY" to 4)

/** The credits left of this cycle's grant. */
internal fun StubAccount.balance(): Int = monthlyCredits.getValue(plan) - used

/** The signed-in account: plan, billing and credits, in the form of the app's UserAccountDto. */
fun Route.accountRoutes(stub: BackendStub) {
    get("/account") {
        val account = stub.caller(call) ?: return@get call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        val balance = account.balance()
        val paid = account.plan != "Free"
        call.respond(
            buildJsonObject {
                put("id", account.id)
                put("email", account.email)
                put("plan", account.plan)
                put("billingPlan", if (paid) "${account.plan.lowercase()}_monthly" else null)
                put("status", "ACTIVE")
                putJsonObject("credits") {
                    put("balance", balance)
                    put("monthlyLimit", monthlyCredits.getValue(account.plan))
                    put("cycle", "monthly")
                    put("status", if (paid) "active" else "unpaid")
                }
                putJsonArray("featureCosts") {
                    featureCosts.forEach { (feature, credits) -> addJsonObject { put("feature", feature); put("credits", credits) } }
                }
                putJsonObject("estimates") {
                    put("streamMinutes", balance / featureCosts.getValue("STREAM_PER_MINUTE"))
                    put("batchMinutes", balance / featureCosts.getValue("BATCH_PER_MINUTE"))
                    put("fullSummaries", balance / featureCosts.getValue("FULL_SUMMARY_BASE"))
                    put("partialSummaries", balance / featureCosts.getValue("PARTIAL_SUMMARY"))
                }
            },
        )
    }
}
