package com.ixrevan.sns.core.data.model

/** The one error form that the SDK's callers see. */
sealed class SNSException(message: String?, cause: Throwable?) : Exception(message, cause) {

    /** Any failure that has no more specific form. */
    class Unknown(cause: Throwable? = null) : SNSException(cause?.message ?: "Unknown error", cause)
}
