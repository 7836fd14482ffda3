package com.ixrevan.sns.internal.features.data.repository.common

/** Shared SDK state that error mapping is given; the caller hands in the implementation. */
interface CommonRepository
