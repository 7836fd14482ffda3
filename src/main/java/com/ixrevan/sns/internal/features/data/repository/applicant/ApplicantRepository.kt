/*
 * Declares uploading one side of an applicant's document in two forms, one reading the bytes from
 * a file and one from an open stream. Both take the same applicant, country, type and side
 * arguments and give back the server's answer, which may be null.
 */
package com.ixrevan.sns.internal.features.data.repository.applicant

import com.ixrevan.sns.internal.features.data.model.common.DocumentType
import com.ixrevan.sns.internal.features.data.model.common.IdentitySide
import com.ixrevan.sns.internal.features.data.model.common.remote.RemoteUploadResult
import java.io.File
import java.io.InputStream

/** Uploads document sides for an applicant; the caller hands in the implementation. */
interface ApplicantRepository {

    suspend fun uploadDocument(
        applicantId: String,
        country: String,
        file: File,
        idDocType: String,
        idDocSetType: IdentitySide,
        type: DocumentType,
    ): RemoteUploadResult?

    suspend fun uploadDocument(
        applicantId: String,
        country: String,
        inputStream: InputStream,
        idDocType: String,
        idDocSetType: IdentitySide,
        type: DocumentType,
    ): RemoteUploadResult?
}
