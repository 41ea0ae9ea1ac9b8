package f;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public abstract class b0 {
  /** Returns the media type of this body. */
  @Nullable public abstract v b();

  /**
   * Returns the number of bytes that will be written in a call to {@link #g}, or -1 if that count
   * is unknown.
   */
  public long a() throws IOException {
    // -1 means the length is unknown.
    return -1;
  }

  public abstract void g(g.d_2 sink) throws IOException;

  /** Returns a new request body that transmits {@code content}. */
  public static b0 d(@Nullable final v contentType, final g.f_2 content) {
    return new b0() {
      @Override public v b() {
        return contentType;
      }

      @Override public long a() throws IOException {
        return content.p();
      }

      @Override public void g(g.d_2 sink) throws IOException {
        sink.N(content);
      }
    };
  }

  /** Returns a new request body that transmits {@code content}. */
  public static b0 c(@Nullable v contentType, String content) {
    // This is the fallback charset. If contentType names no charset, the fallback is used and
    // "charset=utf-8" is appended to the type.
    Charset charset = f.g0.c_2.i;
    if (contentType != null) {
      charset = contentType.a();
      if (charset == null) {
        charset = f.g0.c_2.i;
        contentType = v.d(contentType + "; charset=utf-8");
      }
    }
    byte[] bytes = content.getBytes(charset);
    return e(contentType, bytes);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static b0 e(
      @Nullable final v contentType, final byte[] content) {
    return f(contentType, content, 0, content.length);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static b0 f(@Nullable final v contentType,
      final byte[] content, final int offset, final int byteCount) {
    if (content == null) throw new NullPointerException("content == null");
    f.g0.c_2.f(content.length, offset, byteCount);
    return new b0() {
      @Override public v b() {
        return contentType;
      }

      @Override public long a() {
        // The reported length is byteCount, not content.length.
        return byteCount;
      }

      @Override public void g(g.d_2 sink) throws IOException {
        // The array is held by reference, so changing it before writing changes what is sent.
        sink.z(content, offset, byteCount);
      }
    };
  }
}
