/*
 * Checks that f.RequestBody encodes text using the charset of its media type (UTF-8 when none is
 * given) and that f.ResponseBody decodes it back, with a byte order mark taking precedence over
 * the declared charset. It also checks that glide's thread-safe list pool returns released lists
 * cleared and refuses releases beyond its size.
 */
package com.lorronia.phonecleaner

import okhttp3.MediaType.Companion.toMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library-like code: f.RequestBody, f.ResponseBody, glide's list pool (android Log). */
@RunWith(RobolectricTestRunner::class)
class LibraryCodeTest {
    @Test
    fun requestBodyWritesItsBytesAndResponseBodyReadsTheTextBack() {
        val text = "héllo €"
        val body = f.RequestBody.create("text/plain".toMediaType(), text)
        // Given no charset, the body encodes as UTF-8 and adds that charset to its content type.
        assertEquals("text/plain; charset=utf-8", body.contentType().toString())
        // "héllo €" is 7 characters: five take one UTF-8 byte, é takes 2 and € takes 3, giving 10;
        // in UTF-16BE each takes 2 bytes, giving 14.
        assertEquals(10L, body.contentLength())
        val sink = okio.Buffer()
        body.writeTo(sink)
        assertEquals(text, sink.readString(Charsets.UTF_8))
        val utf16 = f.RequestBody.create("text/plain; charset=utf-16be".toMediaType(), text)
        assertEquals(14L, utf16.contentLength())

        assertEquals(text, f.ResponseBody.create("text/plain; charset=utf-16be".toMediaType(), text.toByteArray(Charsets.UTF_16BE)).string())
        // With no media type the bytes are read as UTF-8.
        assertEquals(text, f.ResponseBody.create(null, text.toByteArray()).string())
        // A byte order mark decides the charset and is not part of the text.
        assertEquals(text, f.ResponseBody.create("text/plain; charset=utf-8".toMediaType(), byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + text.toByteArray(Charsets.UTF_16BE)).string())
    }

    @Test
    fun listPoolHandsBackClearedLists() {
        // Pool with room for 2 lists.
        val pool = com.bumptech.glide.s.m.FactoryPools.threadSafeList<String>(2)
        val list = pool.acquire()!!
        list.add("a")
        assertTrue(pool.release(list))
        val reused = pool.acquire()!!
        assertSame(list, reused)
        assertTrue(reused.isEmpty())
        assertTrue(pool.release(reused))
        assertTrue(pool.release(ArrayList<String>().apply { add("b") }))
        // Two released lists already fill the pool, so a third release returns false.
        assertFalse(pool.release(ArrayList()))
    }
}
