package f.g0;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Helpers that b0 and d0 call, handing on to OkHttp's okhttp3.internal.Util and to Okio. */
public final class c_2 {
  public static final Charset i = StandardCharsets.UTF_8;

  private c_2() {
  }

  /** Throws ArrayIndexOutOfBoundsException unless offset and count lie within arrayLength. */
  public static void f(long arrayLength, long offset, long count) {
    okhttp3.internal.Util.checkOffsetAndCount(arrayLength, offset, count);
  }

  /** Skips a byte order mark at the start of source and returns its charset, else charset. */
  public static Charset c(g.e_2 source, Charset charset) throws IOException {
    return okhttp3.internal.Util.readBomAsCharset(source.a(), charset);
  }

  /** Closes closeable, ignoring checked exceptions. */
  public static void g(Closeable closeable) {
    okhttp3.internal.Util.closeQuietly(closeable);
  }
}
