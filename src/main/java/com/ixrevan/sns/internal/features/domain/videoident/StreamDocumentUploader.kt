/*
 * Uploads one identity document read from an InputStream for the current applicant and returns the
 * outcome as a Result instead of throwing. The upload method fetches the applicant record, passing
 * true to the dynamic repository, then chooses the document country. It sends the applicant id,
 * country, stream and document fields to the applicant repository. Any exception along the way is
 * converted by ExceptionMapper with the common repository into a failure.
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
import java.io.InputStream

internal class StreamDocumentUploader(
    private val commonRepository: CommonRepository,
    private val applicantRepository: ApplicantRepository,
    private val dynamicRepository: DynamicRepository,
) {

    suspend fun upload(
        documentType: DocumentType,
        documentSubType: String,
        identitySide: IdentitySide,
        country: String?,
        inputStream: InputStream,
    ): Result<RemoteUploadResult> {
        return try {
            // The file-based upload calls this lookup with no argument, while this path passes
            // true. Only a null value advances the country chain below, so an empty explicit or
            // applicant country is kept. Documents with empty countries are passed over.
            val applicantInfo = dynamicRepository.getApplicantInfo(true)
            // Explicit country first, then the first document with a country, then the applicant's own.
            val documentCountry = country
                ?: applicantInfo.documentCollection.items.firstOrNull { !it.country.isNullOrEmpty() }?.country
                ?: applicantInfo.country
                ?: "ATA"
            // This call receives the stream directly, and the code here does not close it.
            val result = applicantRepository.uploadDocument(
                applicantId = applicantInfo.id,
                country = documentCountry,
                inputStream = inputStream,
                idDocType = documentSubType,
                idDocSetType = identitySide,
                type = documentType,
            )
            // A null result from the repository is reported as an unknown SNSException failure
            // rather than as a null success.
            result?.let { Result.success(it) } ?: Result.failure(SNSException.Unknown())
        } catch (e: Exception) {
            // Failures from either repository call are returned through ExceptionMapper instead of
            // reaching the caller.
            Result.failure(ExceptionMapper.map(commonRepository, e))
        }
    }
}
