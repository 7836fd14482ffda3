/*
 * Tests FileDocumentUploader and StreamDocumentUploader against in-memory repository fakes. Each
 * fake upload appends a line to uploads: the variant, applicant id, country, file name or stream
 * content, document type, side and the PASSPORT type. The fake dynamic repository remembers the
 * force flag it was last called with. The tests check which country gets sent, whether applicant
 * info is fetched with force, and how failures turn into SNSException results.
 */
package com.ixrevan.sns.internal.features.domain.videoident

import com.ixrevan.sns.core.data.model.SNSException
import com.ixrevan.sns.internal.features.data.model.applicant.ApplicantInfo
import com.ixrevan.sns.internal.features.data.model.applicant.DocumentCollection
import com.ixrevan.sns.internal.features.data.model.applicant.DocumentItem
import com.ixrevan.sns.internal.features.data.model.common.DocumentType
import com.ixrevan.sns.internal.features.data.model.common.IdentitySide
import com.ixrevan.sns.internal.features.data.model.common.remote.RemoteUploadResult
import com.ixrevan.sns.internal.features.data.repository.applicant.ApplicantRepository
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.InputStream

class DocumentUploadersTest {
    /**
     * A CommonRepository with no overrides; the tests only pass it to the uploaders.
     */
    private val common = object : CommonRepository {}
    private val type = DocumentType("PASSPORT")
    private val uploads = mutableListOf<String>()
    /**
     * Null until getApplicantInfo runs, then the force value of its last call.
     */
    private var forced: Boolean? = null

    /**
     * Answers with applicant when one is given, and otherwise throws error.
     */
    private fun dynamic(applicant: ApplicantInfo?, error: Exception? = null) = object : DynamicRepository {
        override suspend fun getApplicantInfo(force: Boolean): ApplicantInfo {
            forced = force
            return applicant ?: throw error!!
        }
    }

    private fun applicantRepository(result: RemoteUploadResult?) = object : ApplicantRepository {
        override suspend fun uploadDocument(applicantId: String, country: String, file: File, idDocType: String,
                                            idDocSetType: IdentitySide, type: DocumentType): RemoteUploadResult? {
            // The file variant is recorded by the file's name.
            uploads += "file $applicantId $country ${file.name} $idDocType $idDocSetType ${type.value}"
            return result
        }

        override suspend fun uploadDocument(applicantId: String, country: String, inputStream: InputStream, idDocType: String,
                                            idDocSetType: IdentitySide, type: DocumentType): RemoteUploadResult? {
            // The whole stream is read, so its content ("img" in these tests) appears in the
            // record.
            uploads += "stream $applicantId $country ${String(inputStream.readBytes())} $idDocType $idDocSetType ${type.value}"
            return result
        }
    }

    /**
     * Builds applicant id1 with the given country and one DocumentItem for each extra argument,
     * nulls and blanks included.
     */
    private fun applicant(country: String?, vararg documentCountries: String?) =
        ApplicantInfo("id1", country, DocumentCollection(documentCountries.map { DocumentItem(it) }))

    /**
     * Runs a blocking stream upload of "img" as the back side of an ID_CARD, with upload result
     * "r".
     */
    private fun stream(applicant: ApplicantInfo, country: String?) = runBlocking {
        StreamDocumentUploader(common, applicantRepository(RemoteUploadResult("r")), dynamic(applicant))
            .upload(type, "ID_CARD", IdentitySide.Back, country, "img".byteInputStream())
    }

    @Test
    fun fileUploaderSendsTheFileWithTheExplicitCountry() = runBlocking {
        val file = File.createTempFile("doc", ".jpg")
        val result = FileDocumentUploader(common, applicantRepository(RemoteUploadResult("r1")), dynamic(applicant("DEU", "FRA")))
            .upload(type, "ID_CARD", IdentitySide.Front, "ITA", file)
        // The explicit ITA wins over the applicant's DEU and FRA, and applicant info is fetched
        // with force false.
        assertEquals(RemoteUploadResult("r1"), result.getOrNull())
        assertEquals(listOf("file id1 ITA ${file.name} ID_CARD Front PASSPORT"), uploads)
        assertEquals(false, forced)
    }

    @Test
    fun streamUploaderForcesApplicantAndFallsBackInOrder() {
        // Trace of the four calls. An explicit "" is sent as it is. With null, the first document
        // entry that is neither null nor blank is used, FRA. With only a blank entry, the
        // applicant's DEU is used. With nothing at all, ATA is sent.
        stream(applicant("DEU", null, "", "FRA"), "")
        stream(applicant("DEU", null, "", "FRA"), null)
        stream(applicant("DEU", ""), null)
        stream(applicant(null), null)
        assertEquals(listOf("", "FRA", "DEU", "ATA").map { "stream id1 $it img ID_CARD Back PASSPORT" }, uploads)
        // Stream uploads fetch applicant info with force true.
        assertEquals(true, forced)
    }

    @Test
    fun failuresAreMappedToSNSException() = runBlocking {
        val known = SNSException.Unknown()
        val cause = IllegalStateException("down")
        val file = File("missing")
        // The applicant lookup succeeds with DEU when error is null, and throws error otherwise.
        fun uploader(result: RemoteUploadResult?, error: Exception?) =
            FileDocumentUploader(common, applicantRepository(result), dynamic(if (error == null) applicant("DEU") else null, error))
        // An SNSException thrown by the lookup comes back as the very same instance.
        assertSame(known, uploader(null, known).upload(type, "x", IdentitySide.Front, null, file).exceptionOrNull())
        // Any other exception is wrapped in SNSException.Unknown, with the original as its cause.
        val mapped = uploader(null, cause).upload(type, "x", IdentitySide.Front, null, file).exceptionOrNull()
        assertTrue(mapped is SNSException.Unknown)
        assertSame(cause, mapped!!.cause)
        // A null upload result after a successful lookup also fails as SNSException.Unknown; the
        // fake never reads the missing file.
        assertTrue(uploader(null, null).upload(type, "x", IdentitySide.Front, null, file).exceptionOrNull() is SNSException.Unknown)
    }
}
