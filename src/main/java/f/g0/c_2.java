package f.g0;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okio.ByteString;

/** Helpers that b0 and d0 call, handing on to OkHttp's okhttp3.internal.Util and to Okio. */
public final class c_2 {
  public static final Charset i = StandardCharsets.UTF_8;

  /** Byte order marks and their charsets; UTF-32LE's mark starts with UTF-16LE's, so it comes first. */
  private static final ByteString[] BOMS = {ByteString.decodeHex("efbbbf"), ByteString.decodeHex("feff"),
      ByteString.decodeHex("fffe0000"), ByteString.decodeHex("fffe"), ByteString.decodeHex("0000feff")};
  private static final Charset[] BOM_CHARSETS = {StandardCharsets.UTF_8, StandardCharsets.UTF_16BE,
      Charset.forName("UTF-32LE"), StandardCharsets.UTF_16LE, Charset.forName("UTF-32BE")};

  private c_2() {
  }

  /** Throws ArrayIndexOutOfBoundsException unless offset and count lie within arrayLength. */
  public static void f(long arrayLength, long offset, long count) {
    okhttp3.internal.Util.checkOffsetAndCount(arrayLength, offset, count);
  }

  /** Skips a byte order mark at the start of source and returns its charset, else charset. */
  public static Charset c(g.e_2 source, Charset charset) throws IOException {
    okio.BufferedSource okioSource = source.a();
    for (int k = 0; k < BOMS.length; k++) {
      if (okioSource.rangeEquals(0, BOMS[k])) {
        okioSource.skip(BOMS[k].size());
        return BOM_CHARSETS[k];
      }
    }
    return charset;
  }

  /** Closes closeable, ignoring checked exceptions. */
  public static void g(Closeable closeable) {
    okhttp3.internal.Util.closeQuietly(closeable);
  }
}
