/*
 * Prints what the two document uploaders produce for several applicants, using fake repositories
 * whose uploads echo their inputs. ExampleApplicantRepository answers each upload with a string
 * built from the applicant id, country, type value, doc type, side and byte count.
 * ExampleDynamicRepository hands back a fixed applicant, or throws when it has none. main runs one
 * file upload with an explicit country, then one stream upload per applicant, then a file upload
 * whose applicant lookup throws, and prints each result.
 */
package com.meltevia.host

import com.ixrevan.sns.internal.features.data.model.applicant.ApplicantInfo
import com.ixrevan.sns.internal.features.data.model.applicant.DocumentCollection
import com.ixrevan.sns.internal.features.data.model.applicant.DocumentItem
import com.ixrevan.sns.internal.features.data.model.common.DocumentType
import com.ixrevan.sns.internal.features.data.model.common.IdentitySide
import com.ixrevan.sns.internal.features.data.model.common.remote.RemoteUploadResult
import com.ixrevan.sns.internal.features.data.repository.applicant.ApplicantRepository
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import com.ixrevan.sns.internal.features.domain.videoident.FileDocumentUploader
import com.ixrevan.sns.internal.features.domain.videoident.StreamDocumentUploader
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.InputStream

/**
 * Example of the two document uploaders with repositories of its own: the upload answers with the
 * country and the bytes it was given, so the country fallback shows in what is printed.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.meltevia.host.UploadExampleKt -Dexec.classpathScope=test
 */
private class ExampleApplicantRepository : ApplicantRepository {
    /**
     * The byte count comes from file.length(), so the file itself is never read.
     */
    override suspend fun uploadDocument(
        applicantId: String, country: String, file: File, idDocType: String,
        idDocSetType: IdentitySide, type: DocumentType,
    ) = RemoteUploadResult("$applicantId/$country/${type.value}/$idDocType/$idDocSetType/${file.length()} bytes")

    /**
     * readBytes reads the stream to its end. A stream that was already read reports 0 bytes.
     */
    override suspend fun uploadDocument(
        applicantId: String, country: String, inputStream: InputStream, idDocType: String,
        idDocSetType: IdentitySide, type: DocumentType,
    ) = RemoteUploadResult("$applicantId/$country/${type.value}/$idDocType/$idDocSetType/${inputStream.readBytes().size} bytes")
}

/**
 * With a null applicant, every getApplicantInfo call throws, whatever force is.
 */
private class ExampleDynamicRepository(private val applicant: ApplicantInfo?) : DynamicRepository {
    override suspend fun getApplicantInfo(force: Boolean) =
        applicant ?: throw IllegalStateException("applicant service unreachable")
}

fun main() = runBlocking {
    val common = object : CommonRepository {}
    val passport = DocumentType("PASSPORT")
    // The temp file holds 1024 zero bytes, so each file upload reports "1024 bytes". deleteOnExit
    // removes the file when the JVM exits.
    val file = File.createTempFile("document", ".jpg").apply { writeBytes(ByteArray(1024)); deleteOnExit() }
    val applicants = listOf(
        "first document with a country" to ApplicantInfo("a1", "DEU", DocumentCollection(listOf(DocumentItem(""), DocumentItem("FRA")))),
        "applicant's country" to ApplicantInfo("a2", "DEU", DocumentCollection(listOf(DocumentItem(null)))),
        "fixed fallback" to ApplicantInfo("a3", null, DocumentCollection(emptyList())),
    )
    val explicit = FileDocumentUploader(common, ExampleApplicantRepository(), ExampleDynamicRepository(applicants[0].second))
    println("file, explicit country: " + explicit.upload(passport, "PASSPORT", IdentitySide.Front, "ITA", file))
    for ((label, applicant) in applicants) {
        val uploader = StreamDocumentUploader(common, ExampleApplicantRepository(), ExampleDynamicRepository(applicant))
        // Each iteration gets a new uploader, repository and stream. The stream holds the four
        // bytes of "scan".
        println("stream, $label: " + uploader.upload(passport, "PASSPORT", IdentitySide.Back, null, "scan".byteInputStream()))
    }
    val failing = FileDocumentUploader(common, ExampleApplicantRepository(), ExampleDynamicRepository(null))
    // upload hands the failure back in its Result instead of throwing, so main keeps running. The
    // printed line shows the exception's class and its cause, which may be null.
    val failure = failing.upload(passport, "PASSPORT", IdentitySide.Front, null, file).exceptionOrNull()
    println("failing repository: ${failure?.javaClass?.name} caused by ${failure?.cause}")
}
