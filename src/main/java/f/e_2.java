package f;

import okhttp3.Callback;
import okhttp3.Request;

public interface e_2 extends Cloneable {
  /** Returns the request of this call. */
  Request request();

  void e(Callback callback);

  /**
   * Cancels the request.
   */
  void cancel();

  boolean b();

  /**
   * Makes a call for the given request.
   */
  interface a {
    e_2 a(Request request);
  }
}
