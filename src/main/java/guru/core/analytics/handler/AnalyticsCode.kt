/*
 * Integer codes passed to event listeners, grouped by range: single digits for engine state, teens
 * for work and uploads, twenties for network, lifecycle and Cronet setup, 101 onward for errors,
 * 1001 onward for events, and 100001 onward for numbered init steps.
 */
package guru.core.analytics.handler

/**
 * Listeners receive only the integer, so every value here must stay unique and unchanged.
 */
enum class AnalyticsCode(val code: Int) {
    STATE_INITIALIZED(1),
    STATE_START_WORK(2),

    INIT_DEVICE_INFO(11),
    DELETE_EXPIRED(12),
    UPLOAD_SUCCESS(13),
    UPLOAD_FAIL(14),
    PERIODIC_WORK_ENQUEUE(15),
    ENABLE_UPLOAD(16),

    NETWORK_AVAILABLE(21),
    NETWORK_LOST(22),
    LIFECYCLE_START(23),
    LIFECYCLE_PAUSE(24),
    CRONET_INIT_SUCCESS(25),
    CRONET_INIT_FAIL(26),
    CRONET_INIT_EXCEPTION(27),


    ERROR_API(101),
    ERROR_RESPONSE(102),
    ERROR_CACHE_CONTROL(103),
    ERROR_DELETE_EXPIRED(104),
    ERROR_LOAD_MARK(105),
    ERROR_DNS(106),
    ERROR_ZIP(107),
    ERROR_DNS_CACHE(108),
    ERROR_CRONET_INTERCEPTOR(109),
    ERROR_SESSION_START_ERROR(110),


    EVENT_FIRST_OPEN(1001),
    EVENT_FG(1002),
    EVENT_LOOKUP(1003),
    EVENT_SESSION_ACTIVE(1004),

    INIT_STEP_1(100001),
    INIT_STEP_2(100002),
    INIT_STEP_3(100003),
    INIT_STEP_4(100004),
    INIT_STEP_5(100005),
    INIT_STEP_6(100006),
    INIT_STEP_7(100007),
    INIT_STEP_8(100008),
    INIT_STEP_9(100009),
    ;
}
