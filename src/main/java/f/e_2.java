package f;

public interface e_2 extends Cloneable {
  /** Returns the request of this call. */
  a0 request();

  void e(f_2 callback);

  /**
   * Cancels the request.
   */
  void cancel();

  boolean b();

  /**
   * Makes a call for the given request.
   */
  interface a {
    e_2 a(a0 request);
  }
}
