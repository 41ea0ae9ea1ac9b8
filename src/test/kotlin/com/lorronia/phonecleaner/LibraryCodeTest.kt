package com.lorronia.phonecleaner

import okhttp3.MediaType.Companion.toMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library-like code: f.b0 (request body), f.d0 (response body), glide's list pool (android Log). */
@RunWith(RobolectricTestRunner::class)
class LibraryCodeTest {
    @Test
    fun requestBodyWritesItsBytesAndResponseBodyReadsTheTextBack() {
        val text = "héllo €"
        val body = f.b0.c("text/plain".toMediaType(), text)
        assertEquals("text/plain; charset=utf-8", body.b().toString())
        assertEquals(10L, body.a())
        val sink = okio.Buffer()
        body.g(sink)
        assertEquals(text, sink.readString(Charsets.UTF_8))
        val utf16 = f.b0.c("text/plain; charset=utf-16be".toMediaType(), text)
        assertEquals(14L, utf16.a())

        assertEquals(text, f.d0.s("text/plain; charset=utf-16be".toMediaType(), text.toByteArray(Charsets.UTF_16BE)).L())
        assertEquals(text, f.d0.s(null, text.toByteArray()).L())
        // A byte order mark decides the charset and is not part of the text.
        assertEquals(text, f.d0.s("text/plain; charset=utf-8".toMediaType(), byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + text.toByteArray(Charsets.UTF_16BE)).L())
    }

    @Test
    fun listPoolHandsBackClearedLists() {
        val pool = com.bumptech.glide.s.m.a.f<String>(2)
        val list = pool.acquire()!!
        list.add("a")
        assertTrue(pool.release(list))
        val reused = pool.acquire()!!
        assertSame(list, reused)
        assertTrue(reused.isEmpty())
        assertTrue(pool.release(reused))
        assertTrue(pool.release(ArrayList<String>().apply { add("b") }))
        assertFalse(pool.release(ArrayList()))
    }
}
