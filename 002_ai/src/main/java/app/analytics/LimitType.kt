/*
 * Names which limit was hit: PLAN_SESSION_CAP once monthly use reaches its maximum, otherwise
 * CREDITS.
 */
package app.analytics

enum class LimitType { CREDITS, PLAN_SESSION_CAP }
