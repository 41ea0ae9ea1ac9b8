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

public abstract class ResponseBody implements Closeable {
  @Nullable private Reader reader;

  /** Returns the media type of this body. */
  @Nullable public abstract MediaType contentType();

  /** Returns the number of bytes that will be returned by {@link #source}. */
  public abstract long contentLength();

  public abstract BufferedSource source();

  /** Returns the charset that best decodes the response body. */
  private Charset charset() {
    MediaType contentType = contentType();
    // Uses the content type's charset, or UTF-8 when there is none.
    return contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
  }

  public final String string() throws IOException {
    BufferedSource source = source();
    try {
      // The charset is settled from the source and fallback before reading. The source is closed
      // even if decoding throws.
      return source.readString(Util.readBomAsCharset(source, charset()));
    } finally {
      Util.closeQuietly(source);
    }
  }

  public final Reader charStream() {
    Reader reader = this.reader;
    if (reader == null) {
      // Created once and cached, so every call returns the same reader over the same source.
      reader = new BomAwareReader(source(), charset());
      this.reader = reader;
    }
    return reader;
  }

  @Override public void close() {
    // Closes the source returned by source().
    Util.closeQuietly(source());
  }

  /** Returns a new response body that reads from {@code source}. */
  public static ResponseBody create(@Nullable final MediaType contentType, final long contentLength,
      final BufferedSource source) {
    if (source == null) throw new NullPointerException("source == null");
    return new ResponseBody() {
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        return contentLength;
      }

      @Override public BufferedSource source() {
        return source;
      }
    };
  }

  /** Returns a new response body that transmits {@code content}. */
  public static ResponseBody create(@Nullable MediaType contentType, byte[] content) {
    // The bytes are written into a fresh buffer, and the length is taken from the array.
    Buffer buffer = new Buffer();
    buffer.write(content);
    return create(contentType, content.length, buffer);
  }

  /** Reader that picks its charset from the source on the first read. */
  static final class BomAwareReader extends Reader {
    private final BufferedSource source;
    private final Charset charset;
    private boolean closed;
    @Nullable private Reader delegate;

    BomAwareReader(BufferedSource source, Charset charset) {
      this.source = source;
      this.charset = charset;
    }

    @Override public int read(char[] cbuf, int off, int len) throws IOException {
      // Reading after close always throws.
      if (closed) throw new IOException("Stream closed");
      Reader delegate = this.delegate;
      if (delegate == null) {
        // The charset is decided on the first read, so nothing is read from the source before
        // then.
        Charset charset = Util.readBomAsCharset(source, this.charset);
        delegate = this.delegate = new InputStreamReader(source.inputStream(), charset);
      }
      return delegate.read(cbuf, off, len);
    }

    @Override public void close() throws IOException {
      closed = true;
      // Closing the delegate closes the stream it wraps; otherwise the source is closed directly.
      if (delegate != null) {
        delegate.close();
      } else {
        source.close();
      }
    }
  }
}
