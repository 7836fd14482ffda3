package com.ixrevan.sns.internal.features.data.model.common.remote

/** What the server answers to one uploaded document side. */
data class RemoteUploadResult(val idDocId: String?)
