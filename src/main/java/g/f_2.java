package g;

/** An immutable byte string, as b0 uses it: a wrapper over okio.ByteString. */
public final class f_2 {
  final okio.ByteString a;

  public f_2(okio.ByteString byteString) {
    this.a = byteString;
  }

  /** The number of bytes. */
  public int p() {
    return a.size();
  }
}
