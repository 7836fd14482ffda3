package com.ixrevan.sns.internal.features.data.model.applicant

/** The current applicant, as the uploaders read it. */
data class ApplicantInfo(
    val id: String,
    val country: String?,
    val documentCollection: DocumentCollection,
)

data class DocumentCollection(val items: List<DocumentItem>)

data class DocumentItem(val country: String?)
