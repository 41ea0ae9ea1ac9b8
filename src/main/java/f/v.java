package f;

import java.nio.charset.Charset;

/** A media type, as b0 and d0 use it: a thin wrapper over okhttp3.MediaType. */
public final class v {
  private final okhttp3.MediaType a;

  private v(okhttp3.MediaType mediaType) {
    this.a = mediaType;
  }

  /** Parses a media type such as "text/plain; charset=utf-8"; null if it is not one. */
  public static v d(String string) {
    okhttp3.MediaType mediaType = okhttp3.MediaType.parse(string);
    return mediaType != null ? new v(mediaType) : null;
  }

  /** The charset parameter, or null if there is none. */
  public Charset a() {
    return a.charset();
  }

  /** The charset parameter, or defaultValue if there is none. */
  public Charset b(Charset defaultValue) {
    return a.charset(defaultValue);
  }

  @Override public String toString() {
    return a.toString();
  }
}
