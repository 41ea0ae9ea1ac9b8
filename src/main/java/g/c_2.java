package g;

import java.io.InputStream;
import java.nio.charset.Charset;

/** A buffer of bytes in memory, both sink and source: a wrapper over okio.Buffer. */
public final class c_2 implements d_2, e_2 {
  private final okio.Buffer b = new okio.Buffer();

  public c_2 s0(byte[] source) {
    b.write(source);
    return this;
  }

  @Override public c_2 N(f_2 byteString) {
    b.write(byteString.a);
    return this;
  }

  @Override public c_2 z(byte[] source, int offset, int byteCount) {
    b.write(source, offset, byteCount);
    return this;
  }

  @Override public String y(Charset charset) {
    return b.readString(charset);
  }

  @Override public InputStream inputStream() {
    return b.inputStream();
  }

  @Override public okio.BufferedSource a() {
    return b;
  }

  @Override public void close() {
    b.close();
  }
}
