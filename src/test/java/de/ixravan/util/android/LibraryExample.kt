/*
 * Runs each library piece once under Robolectric and prints the results instead of asserting them.
 * It covers encryption and its IV, both cookie wrappers after a serialization round trip, IDSender
 * inserting into a registered MeterProvider that is then queried, and a three-slot ring buffer
 * that is pushed, popped and reloaded from its directory.
 */
package de.ixravan.util.android

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.HttpCookie
import java.net.URI
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.MeterProvider

/**
 * Uses each job of the library as a caller would and prints what comes out.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        println("encrypt(\"hello\") = " + AESHelper.encrypt("hello").trim() + "  IV = " + AESHelper.getIV().trim())

        val session = HttpCookie("sid", "abc123").apply { domain = "example.com"; path = "/"; comment = "login" }
        // copy writes the wrapper to bytes and reads it back, so every printed field is the
        // restored one.
        val covert = copy(CovertSerializableCookie(URI("https://example.com/login"), session))
        println("CovertSerializableCookie: ${covert.cookie} domain=${covert.cookie.domain} path=${covert.cookie.path} " +
            "comment=${covert.cookie.comment} uri=${covert.uri} expires=${covert.expireDateString} persistent=${covert.isPersistent}")
        // 86400 seconds is one day, so the printed expiry is about a day after the run.
        val lasting = HttpCookie("theme", "dark").apply { maxAge = 86400 }
        println("  a day's cookie expires=" + copy(CovertSerializableCookie(URI("https://example.com"), lasting)).expireDateString)

        // apply changes lasting itself, so the same cookie gets a domain after the covert copy
        // above was made.
        val cookie = copy(SerializableCookie(URI("https://example.com"), lasting.apply { domain = "example.com" }))
        println("SerializableCookie: ${cookie.cookie} domain=${cookie.cookie.domain} uri=${cookie.uri} maxAge=${cookie.cookie.maxAge}")

        // The authority passed here is the one IDSender is given below, so the insert reaches this
        // provider and the query reads it back.
        Robolectric.setupContentProvider(MeterProvider::class.java, "meter.example")
        val context = RuntimeEnvironment.getApplication()
        IDSender.sendIdToVirtualMeterApp(context, "android-id-1", "kantar-id-1", "meter.example")
        context.contentResolver.query(Uri.parse("content://meter.example/broadcaster_ids"), null, null, null, null)!!.use {
            while (it.moveToNext()) println("meter app row: " + it.columnNames.joinToString { c -> c + "=" + it.getString(it.getColumnIndex(c)).trim() })
        }

        val dir = Files.createTempDirectory("ring").toFile()
        val ring = PersistentRingBuffer(3, dir)
        listOf("a", "b", "c", "d").forEach { ring.push(it) }
        println("ring buffer of 3 after pushing a b c d: " + ring.buffer())
        println("pop = ${ring.pop()}; peek = ${ring.peek()}; left: " + ring.buffer())
        // A new buffer on the same directory shows what the first one left on disk.
        println("reloaded from $dir: ${PersistentRingBuffer(3, dir).buffer()}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> copy(value: T): T {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(value) } }
        return ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { it.readObject() } as T
    }
}
