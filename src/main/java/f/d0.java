package f;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public abstract class d0 implements Closeable {
  @Nullable private Reader e;

  /** Returns the media type of this body. */
  @Nullable public abstract v n();

  /** Returns the number of bytes that will be returned by {@link #H}. */
  public abstract long i();

  public abstract g.e_2 H();

  /** Returns the charset that best decodes the response body. */
  private Charset e() {
    v contentType = n();
    // Uses the content type's charset, or f.g0.c_2.i when there is none.
    return contentType != null ? contentType.b(f.g0.c_2.i) : f.g0.c_2.i;
  }

  public final String L() throws IOException {
    g.e_2 source = H();
    try {
      // The charset is settled from the source and fallback before reading. The source is closed
      // even if decoding throws.
      return source.y(f.g0.c_2.c(source, e()));
    } finally {
      f.g0.c_2.g(source);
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
    f.g0.c_2.g(H());
  }

  /** Returns a new response body that reads from {@code source}. */
  public static d0 q(@Nullable final v contentType, final long contentLength,
      final g.e_2 source) {
    if (source == null) throw new NullPointerException("source == null");
    return new d0() {
      @Override public v n() {
        return contentType;
      }

      @Override public long i() {
        return contentLength;
      }

      @Override public g.e_2 H() {
        return source;
      }
    };
  }

  /** Returns a new response body that transmits {@code content}. */
  public static d0 s(@Nullable v contentType, byte[] content) {
    // The bytes are written into a fresh buffer, and the length is taken from the array.
    g.c_2 buffer = new g.c_2();
    buffer.s0(content);
    return q(contentType, content.length, buffer);
  }

  /** Reader that picks its charset from the source on the first read. */
  static final class b extends Reader {
    private final g.e_2 e;
    private final Charset f_4;
    private boolean g;
    @Nullable private Reader h;

    b(g.e_2 source, Charset charset) {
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
        Charset charset = f.g0.c_2.c(e, f_4);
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
