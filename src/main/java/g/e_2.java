package g;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** A source that d0 reads a body from. */
public interface e_2 extends Closeable {
  /** Reads the rest of the source as text in charset. */
  String y(Charset charset) throws IOException;

  InputStream inputStream();

  /** The Okio source behind it (f.g0.c_2 reads a byte order mark through it). */
  okio.BufferedSource a();
}
