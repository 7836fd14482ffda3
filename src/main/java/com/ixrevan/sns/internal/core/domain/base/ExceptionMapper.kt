package com.ixrevan.sns.internal.core.domain.base

import com.ixrevan.sns.core.data.model.SNSException
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository

internal object ExceptionMapper {

    /** An SNSException passes through; anything else becomes SNSException.Unknown with the cause. */
    fun map(commonRepository: CommonRepository, e: Exception): SNSException =
        e as? SNSException ?: SNSException.Unknown(e)
}
