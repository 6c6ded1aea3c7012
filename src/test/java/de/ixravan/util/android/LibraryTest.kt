/*
 * Checks the library's pieces under Robolectric: AESHelper's output sizes and both cookie wrappers
 * across Java serialization, including time passing while stored. It also checks IDSender's rows
 * in a registered MeterProvider and PersistentRingBuffer's bounds, replacement, persistence and
 * empty case. copy serializes a value and reads it back, optionally sleeping in between.
 */
package de.ixravan.util.android

import android.net.Uri
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.HttpCookie
import java.net.URI
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.MeterProvider

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val uri = URI("https://example.com/p")

    @Test
    fun encryptGivesBase64CiphertextAndIv() {
        val cipher = Base64.decode(AESHelper.encrypt("id-1"), Base64.DEFAULT)
        // The expected size is the input with "AESHelper" before it, 13 bytes, plus the tag, which
        // gives 29.
        assertEquals("AESHelperid-1".length + 16, cipher.size) // GCM appends a 16-byte tag
        assertEquals(12, Base64.decode(AESHelper.getIV(), Base64.DEFAULT).size)
        // A null input gives null, not an exception.
        assertNull(AESHelper.encrypt(null))
    }

    @Test
    fun covertCookieSurvivesSerializationWithItsExpiry() {
        val cookie = HttpCookie("sid", "v").apply { domain = "example.com"; path = "/p"; version = 1; secure = true; comment = "c"; maxAge = 3600 }
        val copy = copy(CovertSerializableCookie(uri, cookie))
        with(copy.cookie) { assertEquals(listOf("sid", "v", "example.com", "/p", 1, true, "c"), listOf(name, value, domain, path, version, secure, comment)) }
        assertEquals(uri, copy.uri)
        // maxAge comes back as the remaining lifetime, so a second or two lost before reading
        // still passes.
        assertTrue(copy.cookie.maxAge in 3598..3600)
        assertTrue(copy.isPersistent && !copy.hasExpired())
        assertTrue(copy.expireDateString.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        val session = copy(CovertSerializableCookie(uri, HttpCookie("s", "v")))
        // A cookie without a max age is a session cookie: never expired and not persistent.
        assertTrue(session.expireDateString == "session" && !session.isPersistent && !session.hasExpired())
        val expired = copy(CovertSerializableCookie(uri, HttpCookie("e", "v").apply { maxAge = 0 }))
        // A max age of 0 reads back as already expired.
        assertTrue(expired.expireDateString == "expired" && expired.hasExpired())
    }

    @Test
    fun serializableCookieKeepsUriAndMaxAgeAndLogsOnlyInDebug() {
        PersistentCookieStore.debug = true
        val copy = copy(SerializableCookie(uri, HttpCookie("sid", "v").apply { domain = "example.com"; maxAge = 3600 }))
        assertEquals("v", copy.cookie.value)
        assertEquals(uri, copy.uri)
        assertTrue(copy.cookie.maxAge in 3599..3600)
        // With debug on there are two log lines: one when the cookie is written and one when it is
        // restored.
        assertEquals(2, ShadowLog.getLogsForTag("SerializableCookie").size)
        PersistentCookieStore.debug = false
        assertEquals(-1L, copy(SerializableCookie(uri, HttpCookie("s", "v").apply { domain = "example.com" })).cookie.maxAge)
        // Still two, because the second copy, made with debug off, logged nothing.
        assertEquals(2, ShadowLog.getLogsForTag("SerializableCookie").size)
    }

    @Test
    fun cookiesThatExpireWhileStoredAreReadBackExpired() {
        // 2100 ms pass between writing and reading, more than the one-second max age, so both
        // cookies must come back expired.
        val (plain, covert) = copy(listOf(SerializableCookie(uri, HttpCookie("a", "v").apply { maxAge = 1 }),
            CovertSerializableCookie(uri, HttpCookie("b", "v").apply { maxAge = 1 })), 2100)
        assertTrue((plain as SerializableCookie).cookie.hasExpired())
        assertTrue((covert as CovertSerializableCookie).cookie.hasExpired())
    }

    @Test
    fun idSenderInsertsEncryptedIdsAndLeavesEmptyOnesOut() {
        Robolectric.setupContentProvider(MeterProvider::class.java, "meter")
        val context = RuntimeEnvironment.getApplication()
        IDSender.sendIdToVirtualMeterApp(context, "aid-1", "kid-1", "meter")
        // First a blank aid, then an empty aid with a null kid. The first call adds a row without
        // aid columns and the second adds none, as the two expected rows show.
        IDSender.sendIdToVirtualMeterApp(context, " ", "kid-2", "meter")
        IDSender.sendIdToVirtualMeterApp(context, "", null, "meter")
        val rows = context.contentResolver.query(Uri.parse("content://meter/broadcaster_ids"), null, null, null, null)!!.use {
            generateSequence { if (it.moveToNext()) it.columnNames.filter { c -> !it.isNull(it.getColumnIndex(c)) }.associateWith { c -> it.getString(it.getColumnIndex(c)) } else null }.toList()
        }
        assertEquals(listOf(setOf("packagename", "aid", "aidiv", "kid", "kidiv"), setOf("packagename", "kid", "kidiv")), rows.map { it.keys })
        assertEquals("selsano.view", rows[0]["packagename"])
        // The stored aid differs from the one given.
        assertNotEquals("aid-1", rows[0]["aid"])
    }

    @Test
    fun ringBufferKeepsAtMostItsSizeAndReloads() {
        val dir = Files.createTempDirectory("ring").toFile()
        val ring = PersistentRingBuffer(3, dir)
        (1..5).forEach { ring.push(it) }
        // Pushing 1 to 5 into three slots keeps only the newest three.
        assertEquals(listOf(3, 4, 5), ring.buffer())
        // pop takes the oldest, and peek shows the next one without removing it.
        assertEquals(3, ring.pop())
        assertEquals(4, ring.peek())
        // The reloaded buffer lacks 3, so pop wrote through to the directory.
        assertEquals(listOf(4, 5), PersistentRingBuffer(3, dir).buffer())
    }

    @Test
    fun ringBufferReplacesAnEqualLastAndPopsOnlyTheExpected() {
        val ring = PersistentRingBuffer(3, Files.createTempDirectory("ring").toFile(), String.CASE_INSENSITIVE_ORDER)
        listOf("a", "b", "B").forEach { ring.push(it) }
        // "B" equals the last element "b" under the case-insensitive comparator, so it replaces
        // that element instead of being added.
        assertEquals(listOf("a", "B"), ring.buffer())
        assertNull(ring.pop("x"))
        // pop with an argument removes only an element equal to it: "x" matches nothing, and "A"
        // takes "a", leaving one.
        assertEquals("a", ring.pop("A"))
        assertEquals(1, ring.size())
    }

    @Test
    fun emptyRingBufferThrows() {
        val ring = PersistentRingBuffer(2, Files.createTempDirectory("ring").toFile())
        assertThrows(NoSuchElementException::class.java) { ring.pop() }
        assertThrows(NoSuchElementException::class.java) { ring.peek() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> copy(value: T, storedMillis: Long = 0): T {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(value) } }
        // The sleep represents time spent stored. It defaults to 0.
        Thread.sleep(storedMillis)
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() } as T
    }
}
