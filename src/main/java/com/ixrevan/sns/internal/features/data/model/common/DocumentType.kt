package com.ixrevan.sns.internal.features.data.model.common

/** The kind of document being uploaded, e.g. "IDENTITY" or "SELFIE". */
data class DocumentType(val value: String)
