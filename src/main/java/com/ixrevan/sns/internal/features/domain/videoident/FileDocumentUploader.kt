/*
 * Uploads one identity document from a file for the current applicant and returns the outcome as a
 * Result instead of throwing. The upload method reads the applicant record from the dynamic
 * repository and picks the country to send. It then passes the applicant id, the country, the file
 * and the document fields to the applicant repository. Any exception on that path is turned into a
 * failure through ExceptionMapper, using the common repository.
 */
package com.ixrevan.sns.internal.features.domain.videoident

import com.ixrevan.sns.core.data.model.SNSException
import com.ixrevan.sns.internal.core.domain.base.ExceptionMapper
import com.ixrevan.sns.internal.features.data.model.common.DocumentType
import com.ixrevan.sns.internal.features.data.model.common.IdentitySide
import com.ixrevan.sns.internal.features.data.model.common.remote.RemoteUploadResult
import com.ixrevan.sns.internal.features.data.repository.applicant.ApplicantRepository
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import java.io.File

internal class FileDocumentUploader(
    private val commonRepository: CommonRepository,
    private val applicantRepository: ApplicantRepository,
    private val dynamicRepository: DynamicRepository,
) {

    suspend fun upload(
        documentType: DocumentType,
        documentSubType: String,
        identitySide: IdentitySide,
        country: String?,
        file: File,
    ): Result<RemoteUploadResult> {
        return try {
            // The applicant id and the country chain below both come from this one lookup. Only
            // null moves the chain to its next step, so an empty explicit or applicant country is
            // sent as is. Document entries with empty countries are skipped, and the fixed code
            // comes last.
            val applicantInfo = dynamicRepository.getApplicantInfo()
            // Explicit country first, then the first document with a country, then the applicant's own.
            val documentCountry = country
                ?: applicantInfo.documentCollection.items.firstOrNull { !it.country.isNullOrEmpty() }?.country
                ?: applicantInfo.country
                ?: "ATA"
            // documentSubType is sent as idDocType and identitySide as idDocSetType.
            val result = applicantRepository.uploadDocument(
                applicantId = applicantInfo.id,
                country = documentCountry,
                file = file,
                idDocType = documentSubType,
                idDocSetType = identitySide,
                type = documentType,
            )
            // A null upload result becomes an unknown SNSException failure, so a success always
            // holds a non-null value.
            result?.let { Result.success(it) } ?: Result.failure(SNSException.Unknown())
        } catch (e: Exception) {
            // Exceptions from the lookup or the upload end up here.
            Result.failure(ExceptionMapper.map(commonRepository, e))
        }
    }
}
