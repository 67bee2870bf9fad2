/*
 * Logging detail for LoggingInterceptor; BASIC is the only level defined.
 */
package guru.core.analytics.data.api.logging

enum class Level {
    /** One line per request and one per answer: method, URL, code and time. */
    BASIC,
}
