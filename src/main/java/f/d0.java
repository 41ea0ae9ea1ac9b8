package f;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

public abstract class d0 implements Closeable {
  @Nullable private Reader e;

  /** Returns the media type of this body. */
  @Nullable public abstract MediaType n();

  /** Returns the number of bytes that will be returned by {@link #H}. */
  public abstract long i();

  public abstract BufferedSource H();

  /** Returns the charset that best decodes the response body. */
  private Charset e() {
    MediaType contentType = n();
    // Uses the content type's charset, or UTF-8 when there is none.
    return contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
  }

  public final String L() throws IOException {
    BufferedSource source = H();
    try {
      // The charset is settled from the source and fallback before reading. The source is closed
      // even if decoding throws.
      return source.readString(Util.readBomAsCharset(source, e()));
    } finally {
      Util.closeQuietly(source);
    }
  }

  public final Reader b() {
    Reader reader = e;
    if (reader == null) {
      // Created once and cached, so every call returns the same reader over the same source.
      reader = new b(H(), e());
      e = reader;
    }
    return reader;
  }

  @Override public void close() {
    // Closes the source returned by H().
    Util.closeQuietly(H());
  }

  /** Returns a new response body that reads from {@code source}. */
  public static d0 q(@Nullable final MediaType contentType, final long contentLength,
      final BufferedSource source) {
    if (source == null) throw new NullPointerException("source == null");
    return new d0() {
      @Override public MediaType n() {
        return contentType;
      }

      @Override public long i() {
        return contentLength;
      }

      @Override public BufferedSource H() {
        return source;
      }
    };
  }

  /** Returns a new response body that transmits {@code content}. */
  public static d0 s(@Nullable MediaType contentType, byte[] content) {
    // The bytes are written into a fresh buffer, and the length is taken from the array.
    Buffer buffer = new Buffer();
    buffer.write(content);
    return q(contentType, content.length, buffer);
  }

  /** Reader that picks its charset from the source on the first read. */
  static final class b extends Reader {
    private final BufferedSource e;
    private final Charset f_4;
    private boolean g;
    @Nullable private Reader h;

    b(BufferedSource source, Charset charset) {
      this.e = source;
      this.f_4 = charset;
    }

    @Override public int read(char[] cbuf, int off, int len) throws IOException {
      // Reading after close always throws.
      if (g) throw new IOException("Stream closed");
      Reader delegate = h;
      if (delegate == null) {
        // The charset is decided on the first read, so nothing is read from the source before
        // then.
        Charset charset = Util.readBomAsCharset(e, f_4);
        delegate = h = new InputStreamReader(e.inputStream(), charset);
      }
      return delegate.read(cbuf, off, len);
    }

    @Override public void close() throws IOException {
      g = true;
      // Closing the delegate closes the stream it wraps; otherwise the source is closed directly.
      if (h != null) {
        h.close();
      } else {
        e.close();
      }
    }
  }
}
