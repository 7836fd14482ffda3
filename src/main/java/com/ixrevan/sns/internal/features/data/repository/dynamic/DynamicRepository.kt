package com.ixrevan.sns.internal.features.data.repository.dynamic

import com.ixrevan.sns.internal.features.data.model.applicant.ApplicantInfo

/** Reads the current applicant; the caller hands in the implementation. */
interface DynamicRepository {

    /** The applicant, fetched anew from the server when force is true. */
    suspend fun getApplicantInfo(force: Boolean = false): ApplicantInfo
}
