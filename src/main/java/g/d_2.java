package g;

import java.io.IOException;

/** A sink that b0 writes a body to. */
public interface d_2 {
  d_2 N(f_2 byteString) throws IOException;

  d_2 z(byte[] source, int offset, int byteCount) throws IOException;
}
